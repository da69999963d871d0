// Stand-in for InstallReferrerStateListener of the Play Install Referrer library
// (com.android.installreferrer.api): only what InstallReferrerConnector uses.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
