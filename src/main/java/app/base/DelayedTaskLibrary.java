/*
 * A Runnable that picks its action from the kind fixed at construction, casting target to the type
 * that kind expects; no check is made, so a mismatched pair fails with ClassCastException when
 * run. Most kinds forward to one call on the target. Kind 8 loads a font and reports the result or
 * error to a callback under a shared lock. Kind 10 recreates an activity, directly on API 28 and
 * up and otherwise through reflective members where present. Kind 13 writes a queue to
 * SharedPreferences.
 */
package app.base;

// Library internals (kinds 6 to 22 and the default: Material, EmojiCompat, Lifecycle, Firebase
// Messaging, ActivityRecreator, ZXing) that were kept inside DelayedTask. Out of the
// build; nothing in the app creates these kinds.

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.N_2;
import androidx.fragment.app.h0;
import androidx.fragment.app.w_2;
import androidx.lifecycle.J_2;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;

import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import jp.co.evvario.jrepoint.controller.checkin.CheckinFragment;
import jp.co.evvario.jrepoint.controller.checkin.EventCheckinFragment;

import job.internal.T_2;

import location.LocationFragment;

public final class DelayedTaskLibrary implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTaskLibrary(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Writes the queued entries, each followed by the separator, to the preferences.
     */
    private void syncQueueToPreferences() {
        A2.x_2 queue = (A2.x_2) target;
        // Holding the deque's monitor stops any writer that locks the same object from changing it
        // mid-iteration.
        synchronized ((ArrayDeque) queue.h) {
            SharedPreferences.Editor editor = ((SharedPreferences) queue.e).edit();
            String key = (String) queue.f;
            StringBuilder builder = new StringBuilder();
            for (String item : (ArrayDeque<String>) queue.h) {
                builder.append(item);
                // The separator follows every entry, the last included: entries a and b with
                // separator "," give "a,b,"; an empty queue stores an empty string.
                builder.append((String) queue.g);
            }
            // commit() writes synchronously and blocks this thread until the value is stored.
            editor.putString(key, builder.toString()).commit();
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                T_2 t = (T_2) target;
                // A null target is skipped rather than failing.
                if (t != null) {
                    t.a(null);
                }
                break;
            }
            case 7:
                ((CarouselLayoutManager) target).n0();
                break;
            case 8: {
                a0.r_2 r = (a0.r_2) target;
                // Checked under the lock: with no callback registered, the font is not loaded at
                // all.
                synchronized (r.d) {
                    if (r.h == null) {
                        return;
                    }
                }
                try {
                    M.h_2 font = r.c();
                    int resultCode = font.e;
                    if (resultCode == 2) {
                        synchronized (r.d) {
                        }
                    }
                    // Any nonzero result, 2 included, goes to the catch below, so the callback
                    // receives the error.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    N0.i_2 metadataRepo;
                    try {
                        // The trace sections nest: the inner finally closes the metadata section
                        // before the outer one is closed.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        J2.e_2 fontProviderHelper = r.c;
                        Context context = r.a;
                        fontProviderHelper.getClass();
                        Typeface typeface = F.g_2.a.m(context, new M.h_2[]{font}, 0);
                        MappedByteBuffer buffer = N0.f_2.t(r.a, font.a);
                        // A missing buffer or typeface is turned into an exception, which the
                        // catch reports to the callback.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new N0.i_2(typeface, android.support.v4.media.session.b_2.t(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock rather than reused from the first
                    // check, because the load ran without holding it.
                    synchronized (r.d) {
                        N0.f_2 callback = r.h;
                        if (callback != null) {
                            callback.v(metadataRepo);
                        }
                    }
                    r.b();
                    return;
                } catch (Throwable error) {
                    synchronized (r.d) {
                        N0.f_2 callback = r.h;
                        if (callback != null) {
                            callback.u(error);
                        }
                    }
                    r.b();
                    return;
                }
            }
            case 9: {
                a1.k worker = (a1.k) target;
                ((b1.i_2) worker.d).k(new A2.a_2(15, worker));
                break;
            }
            case 10: {
                Activity activity = (Activity) target;
                // An activity that is finishing is not recreated.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        // Recreate through reflection where the needed members are available;
                        // otherwise, or when that fails, fall back to recreate()
                        boolean invokeMethod = sdk == 26 || sdk == 27;
                        Method method = androidx.core.app.h_2.f;
                        // On API 26 and 27 the reflective method must exist; on every SDK below
                        // 28, e or d must be non-null. For example, on API 25 with e set, the
                        // lifecycle callbacks are installed but recreate() is called inside them
                        // instead of the reflective method.
                        if ((!invokeMethod || method != null)
                                && (androidx.core.app.h_2.e != null || androidx.core.app.h_2.d != null)) {
                            try {
                                Object token = androidx.core.app.h_2.c.get(activity);
                                // A null token or activity thread falls through to the plain
                                // recreate() at the end.
                                if (token != null) {
                                    Object activityThread = androidx.core.app.h_2.b.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        androidx.core.app.g_2 callbacks = new androidx.core.app.g_2(activity);
                                        // Registered before recreating, so the callbacks are in
                                        // place while it happens.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = androidx.core.app.h_2.g;
                                        handler.post(new B2.k(callbacks, token, 24, false));
                                        try {
                                            if (invokeMethod) {
                                                method.invoke(activityThread, token, null, null, 0,
                                                        Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in finally, so this task is queued even when
                                            // invoke throws; the exception then reaches the catch
                                            // and the plain recreate() runs.
                                            handler.post(new B2.k(application, callbacks, 25, false));
                                        }
                                        // Returns here so the fallback recreate() below does not
                                        // run a second time.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        activity.recreate();
                    }
                }
                break;
            }
            case 11: {
                J_2 lifecycleOwner = (J_2) target;
                androidx.lifecycle.w_2 registry = lifecycleOwner.i;
                // ON_PAUSE is dispatched only when e is zero; ON_STOP requires d to be zero as
                // well and f to be set, either just now or earlier. g then records that the stop
                // was dispatched.
                if (lifecycleOwner.e == 0) {
                    lifecycleOwner.f = true;
                    registry.e(androidx.lifecycle.n_2.ON_PAUSE);
                }
                if (lifecycleOwner.d == 0 && lifecycleOwner.f) {
                    registry.e(androidx.lifecycle.n_2.ON_STOP);
                    lifecycleOwner.g = true;
                }
                break;
            }
            case 12:
                ((com.google.android.material.timepicker.e_2) target).i();
                break;
            case 13:
                syncQueueToPreferences();
                break;
            case 14: {
                com.google.firebase.messaging.C_2 request = (com.google.firebase.messaging.C_2) target;
                Log.w("FirebaseMessaging",
                        "Service took too long to process intent: " + request.a.getAction() + " finishing.");
                request.b.c(null);
                break;
            }
            case 15: {
                d.l_2 reporter = (d.l_2) target;
                Runnable pending = reporter.e;
                if (pending != null) {
                    // Runs the pending task once and then clears it; if run() throws, e stays set.
                    pending.run();
                    reporter.e = null;
                }
                break;
            }
            case 16:
                d.q.a((d.q) target);
                break;
            case 17:
                View view = (View) target;
                // The flag 1 is InputMethodManager.SHOW_IMPLICIT.
                D.b_2.b(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                break;
            case 18:
                ((V1.d_2) target).c = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) ((V1.d_2) target).e;
                Y.f_2 dragHelper = sideSheetBehavior.i;
                if (dragHelper != null && dragHelper.f()) {
                    ((V1.d_2) target).c(((V1.d_2) target).b);
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.r(((V1.d_2) target).b);
                }
                break;
            case 19:
                ((n2.d_2) target).t(true);
                break;
            case 20: {
                n2.j dropdownDelegate = (n2.j) target;
                // Read once, so t() and m are given the same value.
                boolean isPopupShowing = dropdownDelegate.h.isPopupShowing();
                dropdownDelegate.t(isPopupShowing);
                dropdownDelegate.m = isPopupShowing;
                break;
            }
            case 21:
                ((TextInputLayout) target).g.requestLayout();
                break;
            case 22:
                v3.f_2.a((BarcodeView) ((Z.c_2) target).d);
                break;
            default: {
                w3.b_2 state = ((w3.a_2) target).a;
                // b is cleared before a() runs, so a() sees it as false.
                state.b = false;
                state.a();
                break;
            }
        }
    }
}
