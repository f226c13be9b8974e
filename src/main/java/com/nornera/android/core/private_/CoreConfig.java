/*
 * Immutable settings for a server timestamp, request signing and a connectivity check, each set
 * once by a constructor. A null argument, or the no-argument form, takes the static default: 0 for
 * the timestamp and true for both flags. equals, hashCode and toString cover all three fields.
 */
package com.nornera.android.core.private_;

public class CoreConfig {

    public static boolean DEFAULT_CONNECTIVITY_CHECK = true;

    private static boolean DEFAULT_REQUEST_SIGNING = true;

    private static long DEFAULT_SERVER_TIMESTAMP = 0;

    private long serverTimestamp;

    private boolean requestSigningEnabled;

    private boolean connectivityCheckEnabled;

    /**
     * Each null argument is replaced on its own, so new CoreConfig(null, false, null) has
     * timestamp 0, signing off and the check on.
     */
    public CoreConfig(Long serverTimestamp, Boolean requestSigningEnabled, Boolean connectivityCheckEnabled) {
        this.serverTimestamp = serverTimestamp != null ? serverTimestamp : DEFAULT_SERVER_TIMESTAMP;
        this.requestSigningEnabled = requestSigningEnabled != null ? requestSigningEnabled : DEFAULT_REQUEST_SIGNING;
        this.connectivityCheckEnabled = connectivityCheckEnabled!=null?connectivityCheckEnabled:DEFAULT_CONNECTIVITY_CHECK;
    }

    public CoreConfig() {
        this.serverTimestamp = DEFAULT_SERVER_TIMESTAMP;
        this.requestSigningEnabled = DEFAULT_REQUEST_SIGNING;
        this.connectivityCheckEnabled = DEFAULT_CONNECTIVITY_CHECK;
    }

    /**
     * Compares exact classes, so a subclass instance never equals a CoreConfig.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoreConfig that = (CoreConfig) o;

        if (serverTimestamp != that.serverTimestamp) return false;
        if (requestSigningEnabled != that.requestSigningEnabled) return false;
        return connectivityCheckEnabled == that.connectivityCheckEnabled;

    }

    @Override
    public int hashCode() {
        // The long timestamp is folded into its high 32 bits XOR its low 32 bits before the two
        // flags are mixed in with the factor 31.
        int result = (int) (serverTimestamp ^ (serverTimestamp >>> 32));
        result = 31 * result + (requestSigningEnabled ? 1 : 0);
        result = 31 * result + (connectivityCheckEnabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CoreConfig{" +
                "serverTimestamp=" + serverTimestamp +
                ", requestSigningEnabled=" + requestSigningEnabled +
                ", connectivityCheckEnabled=" + connectivityCheckEnabled +
                '}';
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public boolean isConnectivityCheckEnabled() {
        return connectivityCheckEnabled;
    }

    public boolean isRequestSigningEnabled() {
        return requestSigningEnabled;
    }
}
