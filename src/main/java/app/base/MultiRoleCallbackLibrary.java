/*
 * One object serves many callback interfaces, and the kind fixed at construction picks what each
 * shared method does. apply reads a SQLite database into a list of transport contexts that have
 * events, b forwards to one of three methods of its first argument, c builds or looks up a
 * component from a container, and g maps a task to a fixed number. No method checks which kinds
 * fit which interface, so every kind reaches every method.
 */
package app.base;

// Library internals (Firebase components, datatransport, Play services Tasks, androidx.transition)
// that were kept inside MultiRoleCallback. Out of the build; nothing in the app calls them.

import P.D0_2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import androidx.core.app.D_2;

import app.data.NoticeData;
import app.network.NetworkUtils;
import util.StringUtils;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import jp.co.evvario.jrepoint.controller.notice.NotifyDialogActivity;

public final class MultiRoleCallbackLibrary implements A2.f_2, f.b_2, P1.e_2, P1.f_2,
        b1.g_2, P1.a_2, I2.a_2, n2.y_2, z0.u_2 {
    public final int kind;

    /**
     * The kind is the only state, so two instances with the same kind behave alike.
     */
    public MultiRoleCallbackLibrary(final int kind) {
        this.kind = kind;
    }

    @Override
    public void a(final Object o) {
    }

    @Override
    public Object apply(final Object o) {
        // DISTINCT with the join on events keeps only contexts that some event points to, each
        // listed once however many events it has. Columns 1 to 3 are read by position below, so
        // the select order must stay as written.
        final Cursor rawQuery = ((SQLiteDatabase)o).rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]);
        ArrayList list;
        try {
            list = new ArrayList();
            while (rawQuery.moveToNext()) {
                final N0.m_2 builder = U0.j.a();
                builder.I(rawQuery.getString(1));
                builder.g = e1.a_2.b(rawQuery.getInt(2));
                final String string = rawQuery.getString(3);
                byte[] extras;
                // A null extras column stays null instead of being decoded; a present value is
                // decoded as standard Base64 (flag 0).
                if (string == null) {
                    extras = null;
                }
                else {
                    extras = Base64.decode(string, 0);
                }
                builder.f = extras;
                list.add(builder.d());
            }
        }
        finally {
            rawQuery.close();
        }
        return list;
    }

    @Override
    public void b(final z0.s s, final z0.v_2 v_2, final boolean b) {
        // Kind 27 calls d, kind 26 calls b, and every other kind calls c; the boolean argument is
        // ignored.
        switch (this.kind) {
            default: {
                s.c(v_2);
                return;
            }
            case 27: {
                s.d(v_2);
                return;
            }
            case 26: {
                s.b(v_2);
                return;
            }
        }
    }

    @Override
    public Object c(final A2.x_2 container) {
        switch (this.kind) {
            default: {
                // Default kind: collects all members registered in the set for T2.a_2 and pairs
                // them with one shared T2.c_2.
                final Set libraryVersions = container.e(A2.v_2.a(T2.a_2.class));
                final T2.c_2 current = T2.c_2.f;
                T2.c_2 registrar;
                // Lazy creation with a second check: the field is read without the lock, then read
                // again under the class lock. Two threads racing here therefore both return the
                // first instance stored.
                if (current == null) {
                    synchronized (T2.c_2.class) {
                        registrar = T2.c_2.f;
                        if (registrar == null) {
                            registrar = new T2.c_2(0);
                            T2.c_2.f = registrar;
                        }
                    }
                }
                else {
                    registrar = current;
                }
                return new T2.b_2(libraryVersions, registrar);
            }
            case 9: {
                return FirebaseInstallationsRegistrar.a(container);
            }
            case 7: {
                return TransportRegistrar.a(container);
            }
            case 6: {
                return TransportRegistrar.b(container);
            }
            case 5: {
                return TransportRegistrar.c(container);
            }
            case 4: {
                final A2.r_2 backgroundExecutor = ExecutorsRegistrar.a;
                return B2.n_2.INSTANCE;
            }
            case 3: {
                return ExecutorsRegistrar.b.get();
            }
            case 2: {
                return ExecutorsRegistrar.c.get();
            }
            case 1: {
                return ExecutorsRegistrar.a.get();
            }
        }
    }

    @Override
    public void d(final Object o) {
    }

    @Override
    public Object g(final P1.i_2 task) {
        switch (this.kind) {
            // Kind 18 yields 403 and every other kind yields -1, whatever the task holds.
            default: {
                return -1;
            }
            case 18: {
                return 403;
            }
        }
    }

    @Override
    public void onFailure(final Exception ex) {
        switch (this.kind) {
            default: {
                ex.getMessage();
                return;
            }
            case 11: {
                Thread.currentThread().getName();
                return;
            }
            case 10: {
                Thread.currentThread().getName();
                return;
            }
        }
    }
}
