/*
 * Push-module ready callback that passes a token Task's result to the SFMC SDK push message
 * manager. The generic ready overload defers to the interface's default implementation. The typed
 * one calls getResult, which on a Google Play services Task throws unless the task completed
 * successfully.
 */
package app.api2;

import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

import com.salesforce.marketingcloud.sfmcsdk.modules.ModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

public final class PushReadyListener implements PushModuleReadyListener {
    public final Task tokenTask;

    @Override
    public final void ready(ModuleInterface pushModule) {
        PushModuleReadyListener.DefaultImpls.ready(this, pushModule);
    }

    @Override
    public final void ready(PushModuleInterface pushModule) {
        Intrinsics.checkNotNullParameter(pushModule, "it");
        pushModule.getPushMessageManager().setPushToken((String) tokenTask.getResult());
    }

    public PushReadyListener(Task tokenTask) {
        this.tokenTask = tokenTask;
    }
}
