// Stand-in for InstallReferrerClient of the Play Install Referrer library
// (com.android.installreferrer.api): only what InstallReferrerConnector calls. There is no Play
// Store here: the referrer is the system property "eltenix.install.referrer"; without it the
// client answers SERVICE_UNAVAILABLE. The setup callback runs at once, on the calling thread.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    static final String REFERRER_PROPERTY = "eltenix.install.referrer";

    /** The setup answers passed to InstallReferrerStateListener.onInstallReferrerSetupFinished. */
    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    /** Kept as the real client keeps it; the stand-in reads nothing from it. */
    private final Context context;
    private String referrer;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Answers OK when the referrer property is set, else SERVICE_UNAVAILABLE. */
    public void startConnection(InstallReferrerStateListener listener) {
        referrer = System.getProperty(REFERRER_PROPERTY);
        listener.onInstallReferrerSetupFinished(
                referrer != null ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    /** The referrer read at startConnection; both timestamps are 0 (no Play Store install). */
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (referrer == null) {
            throw new IllegalStateException("Service not connected. Start a connection first.");
        }
        return new ReferrerDetails(referrer, false, 0L, 0L);
    }

    public void endConnection() {
        referrer = null;
    }
}
