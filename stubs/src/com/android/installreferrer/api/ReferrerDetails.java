// Stand-in for ReferrerDetails of the Play Install Referrer library
// (com.android.installreferrer.api): only what InstallReferrerConnector reads.
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;
    private final boolean googlePlayInstantParam;
    private final long installBeginTimestampSeconds;
    private final long referrerClickTimestampSeconds;

    /**
     * Takes the four values directly, whereas the library's class reads them from a Bundle.
     */
    ReferrerDetails(String installReferrer, boolean googlePlayInstantParam,
                    long installBeginTimestampSeconds, long referrerClickTimestampSeconds) {
        this.installReferrer = installReferrer;
        this.googlePlayInstantParam = googlePlayInstantParam;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public boolean getGooglePlayInstantParam() {
        return googlePlayInstantParam;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginTimestampSeconds;
    }

    public long getReferrerClickTimestampSeconds() {
        return referrerClickTimestampSeconds;
    }
}
