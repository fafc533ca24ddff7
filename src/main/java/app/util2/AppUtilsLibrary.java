/*
 * Gathers unrelated helpers: view alpha and visibility access with fallbacks for a missing method
 * or field, a camera index lookup, element helpers keyed by S3.h_2, focus-search geometry for the
 * four focus directions, flag, range and argument checks, and notification delivery metrics. The
 * only shared state is the static alpha flag and the cached mViewFlags field. The geometry methods
 * build on each other: isBetterCandidate uses isOverlappingInDirection and getGapInDirection.
 * exportDeliveryMetrics is the metrics entry point: it checks isAnalyticsEnabledIntent before
 * logEventToAnalytics sends an _nr event, then asks isBigQueryExportEnabled before building an
 * S2.d_2 event from the intent extras and sending it through the transport factory.
 */
package app.util2;

// Library internals that were kept inside AppUtils (androidx transition ViewUtilsApi19,
// AbstractFuture.AtomicHelper, zxing-embedded OpenCameraInterface, kotlin CoroutineContext
// defaults, AppCompat helpers, DrawableCompat, firebase-messaging MessagingAnalytics, FocusStrategy,
// biometric AuthenticatorUtils, Preconditions). Nothing in the app calls them; kept out of the build.

import app.base.BaseActivity;
import app.base.MultiRoleCallback;
import cipher.CryptoHelper;
import app.crypto.BarcodeCache;
import app.crypto.BasicInfoCache;
import app.crypto.CheckinCache;
import app.crypto.JsonFileCache;
import app.crypto.OrderingComparator;
import app.crypto.StationLocationCache;
import app.data.BarcodeInfo;
import app.data.BarcodeResponse;
import app.data.ConfigRecord;
import app.data.ListRecord;
import app.data.LoginBean;
import app.data.SampleRecord;
import app.data.UserInfo;
import format.MessageFormatter;
import helper.BarcodeCacheProvider;
import location.CoordinateUtils;
import app.network.NetworkUtils;
import app.network.WebHelper;
import provider.CacheProvider;
import app.response.JsonParser;
import E0.A_2;
import N0.l_2;
import N0.m_2;
import S3.j;
import U0.o_2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import javax.crypto.SecretKey;
import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;
import jp.co.evvario.jrepoint.controller.login.LoginActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableList;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util2.f_2;
import app.util2.h_2;
import z0.H_2;

/**
 * Static helpers sit beside instance alpha and visibility helpers and five abstract waiter,
 * listener and value hooks, which have no body here and must be supplied by a subclass.
 */
abstract class AppUtilsLibrary {
    // 透過度 API が使えるか（NoSuchMethodError で false になる）
    public static boolean alphaMethodAvailable = true;
    // View#mViewFlags のリフレクション用フィールド
    public static Field viewFlagsField;
    /**
     * Set once the reflective lookup has been tried, whether it succeeded or not, so the
     * getDeclaredField cost is paid only on the first call.
     */
    public static boolean viewFlagsFieldFetched;

    // --- 外部・共通 ---
    public float returnAlpha(View view) {
        // The flag is static, so the first NoSuchMethodError in either alpha method switches both
        // of them, in every instance, to the plain View API.
        if (alphaMethodAvailable) {
            try {
                return H_2.a(view);
            } catch (NoSuchMethodError e) {
                // Latched to false, so later calls skip the try and never catch the error again.
                alphaMethodAvailable = false;
            }
        }
        // Reached when H_2.a threw NoSuchMethodError, or on any call after that.
        return view.getAlpha();
    }

    public void setAlphaCompat(View view, float value) {
        if (alphaMethodAvailable) {
            try {
                H_2.b(view, value);
                return;
            } catch (NoSuchMethodError e) {
                alphaMethodAvailable = false;
            }
        }
        // Fallback path: reached only after the flag was cleared by this call or an earlier one.
        view.setAlpha(value);
    }

    // mViewFlags の可視性ビット（0xc）だけを書き換える
    public void setViewVisibilityFlags(View view, int flags) {
        if (!viewFlagsFieldFetched) {
            try {
                (viewFlagsField = View.class.getDeclaredField("mViewFlags")).setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ");
            }
            // Marked as fetched even after NoSuchFieldException; viewFlagsField then stays null
            // and every later call skips the write below.
            viewFlagsFieldFetched = true;
        }
        Field field = viewFlagsField;
        if (field != null) {
            try {
                int current = field.getInt(view);
                // Only bits 0xc of the current value are cleared before flags is OR-ed in. For
                // example, current 0x1C and flags 0x4 give 0x1C & ~0xC = 0x10, and then 0x14.
                // flags itself is not masked, so it must carry only bits inside 0xc, or it changes
                // other view flags too.
                viewFlagsField.setInt(view, flags | current & ~0xc);
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * These five hooks are abstract, with no default; a concrete subclass decides how each link,
     * thread assignment and compare-and-set is done.
     */
    public abstract void linkNextWaiter(u.g_2 waiter, u.g_2 next);

    public abstract void assignWaiterThread(u.g_2 waiter, Thread thread);

    public abstract boolean compareAndSetListeners(u.h_2 future, u.d_2 expect, u.d_2 update);

    public abstract boolean compareAndSetValue(u.h_2 future, Object expect, Object update);

    public abstract boolean compareAndSetWaiters(u.h_2 future, u.g_2 expect, u.g_2 update);

    /** 指定のカメラ ID、未指定（負数）なら背面カメラの ID を返す */
    public static int findCameraId(int facing) {
        int found;
        int count = Camera.getNumberOfCameras();
        // With no cameras the result is -1, whatever facing asks for.
        if (count == 0) {
            Log.w("u2.b", "No cameras!");
            return -1;
        }
        boolean explicitRequest = facing >= 0;
        // A non-negative facing is treated as a camera index, not as a facing constant, and is
        // used as it stands.
        if (explicitRequest) {
            found = facing;
        } else {
            int index = 0;
            // Scans for the first back-facing camera. If none is found, index ends equal to count.
            while (index < count) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                index = index + 1;
            }
            found = index;
        }
        // An explicit index at or beyond count gives -1. A failed back-camera search falls back to
        // camera 0. For example, with count 2: facing 5 gives -1, and facing -1 with no back
        // camera leaves index at 2, which gives 0.
        if (found < count) {
            return found;
        }
        return explicitRequest ? -1 : 0;
    }

    // --- コンテキスト要素 ---
    public static S3.i_2 removeKeyElement(S3.g_2 context, S3.h_2 key) {
        // When the element's key matches, j.d is returned in its place; otherwise the element
        // itself is returned unchanged.
        return Intrinsics.areEqual(context.getKey(), key) ? j.d : context;
    }

    public static S3.i_2 plusContext(S3.g_2 context, S3.i_2 other) {
        Intrinsics.checkNotNullParameter(other, "context");
        // other must be non-null; the combining itself is done by CoordinateUtils.plus.
        return CoordinateUtils.plus(context, other);
    }

    public static S3.g_2 getElementByKey(S3.g_2 context, S3.h_2 key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Returns the element only when its own key equals key, otherwise null; the element is
        // never searched beyond itself.
        S3.g_2 contextElementIfEqual = !Intrinsics.areEqual(context.getKey(), key) ? null : context;
        return contextElementIfEqual;
    }

    // --- その他 ---
    public static void walkParents(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        // Returns early when there is no input connection or the editor already has hint text.
        if (inputConnection == null) {
            return;
        }
        if (editorInfo.hintText != null) {
            return;
        }
        for (ViewParent viewParent = textView.getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
        }
    }

    public static Typeface createWeightedTypeface(Configuration conf, Typeface typeface) {
        // Null means no adjusted typeface: below API 31, when the adjustment is Integer.MAX_VALUE
        // or 0, or when typeface is null. Callers must treat null as keeping the original.
        if (Build.VERSION.SDK_INT < 31 || conf.fontWeightAdjustment == Integer.MAX_VALUE || conf.fontWeightAdjustment == 0 || typeface == null) {
            return null;
        }
        // The new weight is the base weight plus the adjustment, passed to A_2.c with the bounds 1
        // and 1000. For example, weight 400 with adjustment 300 gives 700. Italic is carried over
        // from the source typeface.
        return Typeface.create(typeface, A_2.c(typeface.getWeight() + conf.fontWeightAdjustment, 1, 1000), typeface.isItalic());
    }

    public static void setDrawableTint(Drawable drawable, int i) {
        G.a_2.g(drawable, i);
    }

    public static void logEventToAnalytics(Bundle bundle, String str) {
        // An IllegalStateException from f_2.b() ends the method after the error log, so no event
        // is built or sent.
        try {
            f_2.b();
        }
        catch (IllegalStateException ex) {
            Log.e("FirebaseMessaging", "Default FirebaseApp has not been initialized. Skip logging event to GA.");
            return;
        }
        // A null bundle is replaced by an empty one, so every lookup below finds nothing and only
        // the event name reaches analytics.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // bundle2 holds only the analytics keys (_nmid, _nmn, label, message_channel, _nt, _nmt,
        // _ndt, _nmc) copied from the google.c.a.* and from extras.
        Bundle bundle2 = new Bundle();
        final String string = bundle.getString("google.c.a.c_id");
        if (string != null) {
            bundle2.putString("_nmid", string);
        }
        final String string2 = bundle.getString("google.c.a.c_l");
        if (string2 != null) {
            bundle2.putString("_nmn", string2);
        }
        final String string3 = bundle.getString("google.c.a.m_l");
        // label and message_channel skip empty strings through TextUtils.isEmpty, while _nmid and
        // _nmn above skip only null.
        if (!TextUtils.isEmpty(string3)) {
            bundle2.putString("label", string3);
        }
        final String string4 = bundle.getString("google.c.a.m_c");
        if (!TextUtils.isEmpty(string4)) {
            bundle2.putString("message_channel", string4);
        }
        String s = bundle.getString("from");
        String s2 = null;
        // from becomes _nt only when it starts with "/topics/"; any other sender leaves _nt out.
        if (s == null || !s.startsWith("/topics/")) {
            s = null;
        }
        if (s != null) {
            bundle2.putString("_nt", s);
        }
        final String string5 = bundle.getString("google.c.a.ts");
        if (string5 != null) {
            try {
                // A timestamp that is not an int is logged and left out; the event is still sent
                // without _nmt.
                bundle2.putInt("_nmt", Integer.parseInt(string5));
            }
            catch (NumberFormatException ex2) {
                Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", ex2);
            }
        }
        // use_device_time is read only when the key is present, and is parsed the same way as the
        // timestamp.
        if (bundle.containsKey("google.c.a.udt")) {
            s2 = bundle.getString("google.c.a.udt");
        }
        if (s2 != null) {
            try {
                bundle2.putInt("_ndt", Integer.parseInt(s2));
            }
            catch (NumberFormatException ex3) {
                Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", ex3);
            }
        }
        // Picks "display" when Z.c_2.v(bundle) is true, else "data", but _nmc is stored only for
        // the event names _nr and _nf.
        final String s3 = Z.c_2.v(bundle) ? "display" : "data";
        if ("_nr".equals(str) || "_nf".equals(str)) {
            bundle2.putString("_nmc", s3);
        }
        if (Log.isLoggable("FirebaseMessaging", 3)) {
            bundle2.toString();
        }
        f_2 defaultApp = f_2.b();
        defaultApp.a();
        // The analytics component comes from defaultApp.d. When it is null, a warning is logged
        // and the event is dropped.
        w2.a_2 analytics = (w2.a_2) defaultApp.d.a(w2.a_2.class);
        if (analytics != null) {
            ((w2.b_2) analytics).a(bundle2, str);
        }
        else {
            Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing");
        }
    }

    public static int getGapInDirection(int i, Rect r, Rect rect2) {
        // Directions follow the View focus constants named in the exception: 17 left, 33 up, 66
        // right, 130 down. The gap runs from r's edge toward the direction to rect2's facing edge
        // and is never below 0. For example, going left with r.left 100 and rect2.right 60 gives
        // 40; with rect2.right 120 it gives max(0, -20) = 0.
        if (i == 17)
            return Math.max((int)0, (int)(r.left - rect2.right));
        if (i == 33)
            return Math.max((int)0, (int)(r.top - rect2.bottom));
        if (i == 66)
            return Math.max((int)0, (int)(rect2.left - r.right));
        if (i == 130)
            return Math.max((int)0, (int)(rect2.top - r.bottom));
        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
    }

    public static int getCenterDistanceInDirection(int i, Rect r, Rect rect2) {
        // Measures across the direction: left and right compare vertical centers, up and down
        // compare horizontal centers, using integer halves. For example, going left with r.top 0
        // and height 100 (center 50) and rect2.top 80 and height 40 (center 100) gives 50.
        if (i == 17)
            return Math.abs((int)(r.top + r.height() / 2 - (rect2.top + rect2.height() / 2)));
        if (i == 33)
            return Math.abs((int)(r.left + r.width() / 2 - (rect2.left + rect2.width() / 2)));
        if (i == 66)
            return Math.abs((int)(r.top + r.height() / 2 - (rect2.top + rect2.height() / 2)));
        if (i == 130)
            return Math.abs((int)(r.left + r.width() / 2 - (rect2.left + rect2.width() / 2)));
        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
    }

    public static boolean isCandidate(int i, Rect r, Rect rect2) {
        // rect2 counts as being to the left when r's right edge lies beyond rect2's, or r starts
        // at or after rect2's right edge, and r's left edge is strictly right of rect2's left
        // edge. The other three branches mirror this for their axis.
        if (i == 17)
            return (r.right > rect2.right || r.left >= rect2.right) && r.left > rect2.left;
        if (i == 33)
            return (r.bottom > rect2.bottom || r.top >= rect2.bottom) && r.top > rect2.top;
        if (i == 66)
            return (r.left < rect2.left || r.right <= rect2.left) && r.right < rect2.right;
        // Same test as the other branches, written as a conditional: r must lie above rect2 as the
        // first part requires, and r.bottom must be strictly above rect2.bottom.
        if (i == 130)
            return r.top < rect2.top || r.bottom <= rect2.top ? r.bottom < rect2.bottom : false;
        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
    }

    public static boolean isOverlappingInDirection(int i, Rect down, Rect up) {
        // The first Rect is the source, as isBetterCandidate passes it. Up and down check that the
        // horizontal spans overlap. Left and right fall through to the vertical span check.
        // Touching edges count as overlap because the comparisons are >= and <=.
        if (i != 17) {
            if (i == 33) {
                return up.right >= down.left && up.left <= down.right;
            }
            if (i != 66) {
                if (i != 130) {
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
                return up.right >= down.left && up.left <= down.right;
            }
        }
        return up.bottom >= down.top && up.top <= down.bottom;
    }

    public static boolean isBetterCandidate(int direction, Rect source, Rect rect1, Rect rect2) {
        boolean candidate1InGivenDirection = isOverlappingInDirection(direction, source, rect1);
        boolean candidate2InGivenDirection = isOverlappingInDirection(direction, source, rect2);
        boolean overlappingInRelaxedDirection = false;
        // Returns false unless rect1 shares the source's band across the direction and rect2 does
        // not. Both or neither overlapping give false here.
        if (candidate2InGivenDirection || !candidate1InGivenDirection)
            return overlappingInRelaxedDirection;
        if (direction == 17) {
            // rect2 is judged not fully beyond the source when it reaches past the source's
            // leading edge, here rect2.right beyond source.left, and the result is then true
            // straight away.
            if (source.left < rect2.right)
                return true;
        } else if (direction == 33) {
            if (source.top < rect2.bottom)
                return true;
        } else if (direction == 66) {
            if (source.right > rect2.left)
                return true;
        } else if (direction == 130) {
            if (source.bottom > rect2.top)
                return true;
        } else {
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        // Left and right end in true at the final return. Up and down compare the gap to rect1
        // against the distance to rect2's far edge, with a floor of 1.
        if (direction != 17 && direction != 66) {
            int distance1 = getGapInDirection(direction, source, rect1);
            int farEdgeDistance;
            if (direction == 17) {
                farEdgeDistance = source.left - rect2.left;
            } else if (direction == 33) {
                farEdgeDistance = source.top - rect2.top;
            } else if (direction == 66) {
                farEdgeDistance = rect2.right - source.right;
            } else if (direction == 130) {
                farEdgeDistance = rect2.bottom - source.bottom;
            } else {
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
            }
            // Worked case going up: source.top 200, rect1.bottom 150 gives a gap of 50; rect2
            // spans 100 to 180, so 881 fails (200 < 180 is false), the far edge is 200 - 100 =
            // 100, and 50 < 100 gives true.
            if (distance1 < Math.max((int)1, farEdgeDistance))
                overlappingInRelaxedDirection = true;
            return overlappingInRelaxedDirection;
        }
        return true;
    }

    public static boolean hasHighBitSet(int value) {
        // Tests only bit 0x8000, which is 32768, the value isSupportedFlags treats specially.
        return (value & 0x8000) != 0;
    }

    public static boolean isSupportedFlags(int value) {
        // Only listed values pass. 32783 is 32768 | 15 and 33023 is 32768 | 255. 32768 alone
        // passes only on SDK 30 and up, and 32783 fails only on SDK 28 and 29. 0 passes, and
        // anything else is false. For example, 32783 gives false on SDK 29 and true on SDK 27.
        if (value == 15 || value == 255 || value == 33023) {
            return true;
        }
        if (value != 32768) {
            if (value != 32783)    {
                return value == 0;
            }
            int i = Build.VERSION.SDK_INT;
            if (i >= 28 && i <= 29)    {
                return false;
            }
            return true;
        }
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }

        return true;
    }

    public static int toSafeEnumValue(int n) {
        // Maps an ordinal n in 0..5 to the carried value n + 1, the same offset DspTypeHelper
        // uses; any other n gives 1. For example, 3 gives 4, and 9 or -1 gives 1.
        int[] values = {1, 2, 3, 4, 5, 6};
        for (int i = 0; i < 6; i++) {
            int value = values[i];
            int ordinal = value - 1;
            if (value == 0) {
                throw null;
            }
            if (ordinal == n) {
                return value;
            }
        }
        return 1;
    }

    public static void requireNonNegative(int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkNotNullWithMessage(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    public static void checkIndexRange(int i, int i2, int i3) {
        // The bounds are checked before the order, so fromIndex 2, toIndex 5, size 4 throws
        // IndexOutOfBoundsException, and 3, 1, 4 throws IllegalArgumentException. A negative
        // fromIndex always reports the index error first.
        if (i < 0 || i2 > i3) {
            throw new IndexOutOfBoundsException("fromIndex: " + i + ", toIndex: " + i2 + ", size: " + i3);
        }
        if (i > i2) {
            throw new IllegalArgumentException(MessageFormatter.concat("fromIndex: ", " > toIndex: ", i, i2));
        }
    }

    public static void checkArgument(String str, boolean z) {
        if (!z) {
            throw new IllegalArgumentException(str);
        }
    }

    // 通知の配信メトリクスを GA と BigQuery に送る
    public static void exportDeliveryMetrics(Intent intent) {
        // The _nr analytics event is sent only when isAnalyticsEnabledIntent accepts the intent.
        // BigQuery export below is decided separately.
        if (isAnalyticsEnabledIntent(intent)) {
            logEventToAnalytics(intent.getExtras(), "_nr");
        }
        int priorityInt = 0;
        // Export needs a non-null intent that is not a direct-boot receive, and
        // isBigQueryExportEnabled must return true. Otherwise nothing more happens.
        boolean shouldExport = intent != null && !"com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())
                ? isBigQueryExportEnabled() : false;
        if (shouldExport) {
            R0.e_2 transportFactory = (R0.e_2) FirebaseMessaging.l.get();
            // Without a transport factory the export stops with an error log; the analytics event
            // above has already been sent.
            if (transportFactory == null) {
                Log.e("FirebaseMessaging", "TransportFactory is null. Skip exporting message delivery metrics to Big Query");
            } else {
                String topic = null;
                S2.d_2 event = null;
                if (intent != null) {
                    Bundle data = intent.getExtras();
                    if (data == null) {
                        data = Bundle.EMPTY;
                    }
                    // ttl is used as-is when it is an Integer and parsed when it is a String. A
                    // bad string or any other type gives 0.
                    Object ttlFromBundle = data.get("google.ttl");
                    int ttl;
                    if (ttlFromBundle instanceof Integer) {
                        ttl = (Integer) ttlFromBundle;
                    } else if (ttlFromBundle instanceof String) {
                        try {
                            ttl = Integer.parseInt((String) ttlFromBundle);
                        } catch (NumberFormatException ex) {
                            Log.w("FirebaseMessaging", "Invalid TTL: " + ttlFromBundle);
                            ttl = 0;
                        }
                    } else {
                        ttl = 0;
                    }
                    String senderId = data.getString("google.to");
                    // When google.to is empty, the sender id is awaited from the M2.d_2 component.
                    // A failure there is wrapped in a RuntimeException that reaches the caller,
                    // because the catch further down covers only the send.
                    if (TextUtils.isEmpty(senderId)) {
                        try {
                            f_2 defaultApp = f_2.b();
                            Object installationsLock = M2.c_2.m;
                            defaultApp.a();
                            senderId = (String) CoordinateUtils.await(((M2.c_2) defaultApp.d.a(M2.d_2.class)).c());
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    f_2 defaultApp = f_2.b();
                    defaultApp.a();
                    String packageName = defaultApp.a.getPackageName();
                    S2.b_2 messageType = Z.c_2.v(data) ? S2.b_2.DISPLAY_NOTIFICATION : S2.b_2.DATA_MESSAGE;
                    String priority = data.getString("google.delivered_priority");
                    int priorityValue;
                    // google.delivered_priority wins. When it is absent, google.priority_reduced
                    // "1" forces 2; otherwise google.priority is read. "high" gives 1, "normal"
                    // gives 2, and anything else gives 0.
                    priorityBlock: {
                        if (priority == null) {
                            if ("1".equals(data.getString("google.priority_reduced"))) {
                                priorityValue = 2;
                                break priorityBlock;
                            }
                            priority = data.getString("google.priority");
                        }
                        if ("high".equals(priority)) {
                            priorityValue = 1;
                        } else if (!"normal".equals(priority)) {
                            priorityValue = 0;
                        } else {
                            priorityValue = 2;
                        }
                    }
                    // Mapped to the event priority: 2 gives 5, 1 gives 10, and 0 leaves
                    // priorityInt at 0. For example, a reduced-priority message ends with 5.
                    if (priorityValue == 2) {
                        priorityInt = 5;
                    } else if (priorityValue == 1) {
                        priorityInt = 10;
                    }
                    String messageId = data.getString("google.message_id");
                    // google.message_id is preferred over message_id. Like the topic, collapse key
                    // and labels, a missing value becomes "" so the event gets no nulls from these
                    // fields.
                    if (messageId == null) {
                        messageId = data.getString("message_id");
                    }
                    String messageIdValue = messageId != null ? messageId : "";
                    String from = data.getString("from");
                    if (from != null && from.startsWith("/topics/")) {
                        topic = from;
                    }
                    String topicValue = topic != null ? topic : "";
                    String collapseKey = data.getString("collapse_key");
                    String collapseKeyValue = collapseKey != null ? collapseKey : "";
                    String label = data.getString("google.c.a.m_l");
                    String labelValue = label != null ? label : "";
                    String composerLabel = data.getString("google.c.a.c_l");
                    String composerLabelValue = composerLabel != null ? composerLabel : "";
                    long projectNumber;
                    projectNumberBlock: {
                        // Sources are tried in order: google.c.sender.id, then options.e, then the
                        // app id. A parse failure logs and falls through to the next source.
                        if (data.containsKey("google.c.sender.id")) {
                            try {
                                projectNumber = Long.parseLong(data.getString("google.c.sender.id"));
                                break projectNumberBlock;
                            } catch (NumberFormatException ex) {
                                Log.w("FirebaseMessaging", "error parsing project number", ex);
                            }
                        }
                        f_2 app = f_2.b();
                        app.a();
                        h_2 options = app.c;
                        String senderIdString = options.e;
                        if (senderIdString != null) {
                            try {
                                projectNumber = Long.parseLong(senderIdString);
                                break projectNumberBlock;
                            } catch (NumberFormatException ex) {
                                Log.w("FirebaseMessaging", "error parsing sender ID", ex);
                            }
                        }
                        app.a();
                        String appId = options.b;
                        // An app id without the "1:" prefix is parsed whole. With the prefix, only
                        // the second colon-separated part is used; for example, "1:12345:x" gives
                        // 12345. An empty or missing part gives 0.
                        if (!appId.startsWith("1:")) {
                            try {
                                projectNumber = Long.parseLong(appId);
                            } catch (NumberFormatException ex) {
                                Log.w("FirebaseMessaging", "error parsing app ID", ex);
                                projectNumber = 0L;
                            }
                        } else {
                            String[] parts = appId.split(":");
                            if (parts.length >= 2) {
                                String part = parts[1];
                                if (!part.isEmpty()) {
                                    try {
                                        projectNumber = Long.parseLong(part);
                                    } catch (NumberFormatException ex) {
                                        Log.w("FirebaseMessaging", "error parsing app ID", ex);
                                        projectNumber = 0L;
                                    }
                                } else {
                                    projectNumber = 0L;
                                }
                            } else {
                                projectNumber = 0L;
                            }
                        }
                    }
                    // Zero or negative project numbers are sent as 0.
                    long projectNumberValue = projectNumber > 0L ? projectNumber : 0L;
                    event = new S2.d_2(projectNumberValue, messageIdValue, senderId, messageType, packageName, collapseKeyValue,
                            priorityInt, ttl, topicValue, labelValue, composerLabelValue);
                }
                if (event != null) {
                    try {
                        // The product id comes from the google.product_id extra, with the default
                        // used when the extra is absent.
                        Integer productIdValue = intent.getIntExtra("google.product_id", 111881503);
                        R0.b_2 productId = new R0.b_2(productIdValue);
                        R0.c_2 encodingName = new R0.c_2("proto");
                        MultiRoleCallback transformFunction = new MultiRoleCallback(15);
                        o_2 registry = (o_2) transportFactory;
                        Set supported = registry.a;
                        // The send goes on only when the registry's supported set holds the
                        // "proto" encoding. Otherwise the IllegalArgumentException is caught just
                        // below and only logged.
                        if (!supported.contains(encodingName)) {
                            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.",
                                    encodingName, supported));
                        }
                        m_2 transport = new m_2(registry.b, encodingName, transformFunction, registry.c);
                        S2.e_2 bigQuery = new S2.e_2(event);
                        transport.H(new R0.a_2(bigQuery, productId));
                    } catch (RuntimeException ex2) {
                        Log.w("FirebaseMessaging", "Failed to send big query analytics payload.", ex2);
                    }
                }
            }
        }
    }

    public static boolean isAnalyticsEnabledIntent(Intent intent) {
        boolean isExtra = false;
        // Direct-boot receives and intents without extras always give false. Otherwise the flag is
        // true only for the exact string "1".
        if (intent != null && !"com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isExtra = "1".equals(bundle.getString("google.c.a.e"));
            }
        }
        return isExtra;
    }

    public static boolean isBigQueryExportEnabled() {
        try {
            // A failing f_2.b() is treated as direct boot, and export is skipped.
            f_2.b();
        } catch (IllegalStateException e) {
            Log.i("FirebaseMessaging", "FirebaseApp has not being initialized. Device might be in direct boot mode. Skip exporting delivery metrics to Big Query");
            return false;
        }
        f_2 defaultApp = f_2.b();
        defaultApp.a();
        Context apiKey = defaultApp.a;
        SharedPreferences sharedPreferences = apiKey.getSharedPreferences("com.google.firebase.messaging", 0);
        // A stored export_to_big_query preference overrides the manifest. The meta-data is read
        // only when the preference was never set.
        if (sharedPreferences.contains("export_to_big_query")) {
            return sharedPreferences.getBoolean("export_to_big_query", false);
        }
        try {
            PackageManager pm = apiKey.getPackageManager();
            if (pm != null) {
                // Flag 128 asks for the meta-data bundle, which is null without it. A missing key,
                // missing package or null manager all end in the false below.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(apiKey.getPackageName(), 128);
                if (applicationInfo != null) {
                    Bundle metaData = applicationInfo.metaData;
                    if (metaData != null &&
                            metaData.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean("delivery_metrics_exported_to_big_query_enabled", false);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
