package app.network;

import c4.h_2;

import com.google.firebase.messaging.p_2;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

/**
 * Holds a received push message until the push module reports ready, then hands it to the push
 * manager.
 */
public final class PushMessageListener implements PushModuleReadyListener {
    public final p_2 pushMessage;

    public PushMessageListener(p_2 pushMessage) {
        this.pushMessage = pushMessage;
    }

    @Override
    public final void ready(ModuleInterface moduleInterface) {
        // The generic overload defers to the SDK default; the push-specific overload below does
        // the handling.
        PushModuleReadyListener.DefaultImpls.ready(this, moduleInterface);
    }

    @Override
    public final void ready(PushModuleInterface pushModuleInterface) {
        h_2.e(pushModuleInterface, "it");
        PushMessageManager pushMessageManager = pushModuleInterface.getPushMessageManager();
        p_2 message = this.pushMessage;
        // pushMessage must be non-null by the time the module becomes ready.
        h_2.b(message);
        pushMessageManager.handleMessage(message);
    }
}
