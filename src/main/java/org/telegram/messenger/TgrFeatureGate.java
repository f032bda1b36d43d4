/*
 * Holds compile-time on/off switches as static final booleans; only PREMIUM_ROW is enabled.
 */
package org.telegram.messenger;

public final class TgrFeatureGate {
    public static final boolean PUSH_BACKUP = false;

    public static final boolean PEERS_FEATURE = false;

    public static final boolean PREMIUM_ROW = true;

    public static final boolean BUSINESS_ROW = false;

    public static final boolean SUBSCRIPTION_ROW = false;

    public static final boolean VISUAL_SECTION = false;

    private TgrFeatureGate() {
    }
}
