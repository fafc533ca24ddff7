/*
 * Passes one received Firebase push message to the Marketing Cloud SDK once its push module is
 * ready. The message is stored at construction, and the push-module ready callback hands it to
 * that module's PushMessageManager.
 */
package app.network;

import java.util.Objects;

import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

public final class PushMessageListener implements PushModuleReadyListener {
    public final RemoteMessage pushMessage;

    public PushMessageListener(RemoteMessage pushMessage) {
        this.pushMessage = pushMessage;
    }

    @Override
    public final void ready(ModuleInterface moduleInterface) {
        // The generic-module callback only forwards to the interface's default implementation and
        // does not touch the stored message itself.
        PushModuleReadyListener.DefaultImpls.ready(this, moduleInterface);
    }

    @Override
    public final void ready(PushModuleInterface pushModuleInterface) {
        Objects.requireNonNull(pushModuleInterface, "it");
        PushMessageManager pushMessageManager = pushModuleInterface.getPushMessageManager();
        RemoteMessage message = this.pushMessage;
        // A null stored message throws here, before the manager is ever called.
        Objects.requireNonNull(message);
        pushMessageManager.handleMessage(message);
    }
}
