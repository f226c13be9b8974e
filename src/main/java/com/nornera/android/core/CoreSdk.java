package com.nornera.android.core;

/**
 * The SDK's core: its version, its log switch and its own modules.
 */
public final class CoreSdk {

    public static final String VERSION = "4.4.3";

    /**
     * Off until the app turns it on; volatile so a change on one thread is seen by log calls on
     * other threads.
     */
    private static volatile boolean logEnabled;

    private CoreSdk() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * The core modules that the location modules switch on and off.
     */
    public static final class Modules {

        /**
         * Each module's id is also its log tag.
         */
        public static final SdkModule<Void> MAIN = new SdkModule<>("Core - Main");

        public static final SdkModule<Void> ERROR_UPLOAD = new SdkModule<>("Core - Error Upload");

        public static final SdkModule<Void> DEVICE = new SdkModule<>("Core - Device");

        public static final SdkModule<Void> BACKGROUND = new SdkModule<>("Core - Background");

        private Modules() {
        }
    }
}
