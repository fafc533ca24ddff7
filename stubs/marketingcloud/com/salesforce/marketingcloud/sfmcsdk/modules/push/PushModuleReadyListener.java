/*
 * Stand-in for the Salesforce Marketing Cloud SDK, which is not served to this build. Only the
 * members the app calls are here; nothing talks to the vendor's servers.
 */
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleInterface;

/** Called with the push module once the SDK has it ready. */
public interface PushModuleReadyListener {
    void ready(ModuleInterface module);

    void ready(PushModuleInterface module);

    /** The default of ready(ModuleInterface): the module is the push module. */
    final class DefaultImpls {
        private DefaultImpls() {
        }

        public static void ready(PushModuleReadyListener listener, ModuleInterface module) {
            listener.ready((PushModuleInterface) module);
        }
    }
}
