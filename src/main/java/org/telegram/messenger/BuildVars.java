/*
 * Holds a single static debug flag, which starts out false.
 */
package org.telegram.messenger;

public class BuildVars {
    public static boolean DEBUG_VERSION = false;
}
