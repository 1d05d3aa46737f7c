// Stand-in for Fresco's image request Priority.
package com.facebook.imagepipeline.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH
}
