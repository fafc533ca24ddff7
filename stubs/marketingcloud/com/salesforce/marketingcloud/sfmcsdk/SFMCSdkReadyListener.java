/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.sfmcsdk;

/** Called with the SDK instance once it is ready. */
public interface SFMCSdkReadyListener {
    void ready(SFMCSdk sdk);
}
