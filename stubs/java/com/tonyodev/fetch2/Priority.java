// Stand-in for Fetch2's Priority (kept on the request; downloads start in the order enqueued).
package com.tonyodev.fetch2;

public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
