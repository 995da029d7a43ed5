// Stand-in for the host server's class com.kabira.platform.LockMode.
package com.kabira.platform;

/**
 * The lock a query takes on the objects it returns. This stand-in runs one transaction at a time
 * (see Transaction), so every mode gives the same isolation.
 */
public enum LockMode {
    READLOCK,
    WRITELOCK
}
