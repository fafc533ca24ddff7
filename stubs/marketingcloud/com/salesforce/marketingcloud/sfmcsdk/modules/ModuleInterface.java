/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.sfmcsdk.modules;

/** A module of the SDK handed to a ready listener. */
public interface ModuleInterface {
}
