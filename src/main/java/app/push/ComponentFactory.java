/*
 * Builds components for a component container, choosing by kind. Kind 0 assembles a
 * PushRegistration from the container's Context, the app id, the set registered for
 * ProfileInstallerCompat, a Provider, and an Executor looked up under registrar. Any other kind
 * passes registrar and the container to FirebaseMessagingRegistrar.a.
 */
package app.push;

import app.messaging.ComponentContainer;
import app.messaging.Factory;
import app.messaging.QualifiedType;
import app.util2.AppOptions;

import app.platform.Provider;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import java.util.concurrent.Executor;

public final class ComponentFactory implements Factory {
    public final int kind;
    /**
     * In kind 0 this is the lookup key for the Executor; in other kinds it is passed on unchanged.
     */
    public final QualifiedType registrar;

    public ComponentFactory(QualifiedType qualifiedType, int i) {
        this.kind = i;
        this.registrar = qualifiedType;
    }

    @Override // app.messaging.Factory
    public final Object create(ComponentContainer componentContainer) {
        switch (this.kind) {
            case 0:
                return new PushRegistration((Context) componentContainer.get(Context.class), ((AppOptions) componentContainer.get(AppOptions.class)).getAppId(), componentContainer.getSet(QualifiedType.of(ProfileInstallerCompat.class)), componentContainer.getProvider(Provider.class), (Executor) componentContainer.get(this.registrar));
            default:
                return FirebaseMessagingRegistrar.a(this.registrar, componentContainer);
        }
    }
}
