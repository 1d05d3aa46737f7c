// Stand-in for Fetch2's Error: why a download or a request failed.
package com.tonyodev.fetch2;

public enum Error {
    NONE,
    UNKNOWN,
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_TIMED_OUT,
    FILE_NOT_CREATED,
    REQUEST_ALREADY_EXIST
}
