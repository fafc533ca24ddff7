/*
 * Gathers several callback and helper roles in one class, ProfileInstallerCompat, with a shared
 * DEFAULT instance. Most interface methods give fixed answers: isAvailable is false and resolve
 * returns null. onResolved does nothing, and onComplete only checks its argument for null. The
 * parts with logic are three: getStatus compares an installed and an available version from a
 * VersionSource, onResult maps a result code to a name and logs three of the codes, and
 * wrapComponents rebuilds a registrar's component list.
 */
package app.push;

import app.view.ProfileViewHelper;

import app.tasks.Coordinates;
import app.tasks.OnCompleteListener;
import app.tasks.OnSuccessListener;

import app.diagnostics.DiagnosticsSink;

import app.crypto.UserSettingsCache;

import app.messaging.ComponentInfo;

import app.time.Clock;

import app.status.InstallStatus;

import app.wrapper.ComponentWrapper;

import app.legacy.LegacyViewHelper;

import app.install.InstallCallback;
import app.install.ParcelItem;

import app.results.ResultCallback;

import org.apache.commons.lang3.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import app.version.VersionCallbacks;
import app.version.VersionSource;
import app.version.VersionUtil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.google.firebase.components.ComponentRegistrar;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.evvario.jrepoint.controller.boot.StartActivity;

public class ProfileInstallerCompat implements OnSuccessListener, OnCompleteListener, Clock, ResultCallback, InstallCallback, DiagnosticsSink, VersionSource, VersionCallbacks {
    /**
     * The class has no instance fields, so this one instance can be shared.
     */
    public static final ProfileInstallerCompat DEFAULT = new ProfileInstallerCompat();
    public static ProfileInstallerCompat current;

    public ProfileInstallerCompat(View view) {
        // Platform level 30 and up gets ProfileViewHelper, and lower levels get LegacyViewHelper,
        // both given 4. The helper is not stored, so only its constructor's work remains.
        if (Build.VERSION.SDK_INT >= 30) {
            new ProfileViewHelper(view, 4);
        } else {
            new LegacyViewHelper(view, 4);
        }
    }

    @Override // app.install.InstallCallback
    public void onResolved(ParcelItem parcelItem, boolean z) {
    }

    @Override // app.version.VersionCallbacks
    public InstallStatus getStatus(Context context, String str, VersionSource version) {
        InstallStatus status = new InstallStatus();
        status.currentVersion = version.getInstalledVersion(context, str);
        int availableVersion = version.getAvailableVersion(context, str, true);
        status.latestVersion = availableVersion;
        int i = status.currentVersion;
        // result is 0 when both versions are 0, -1 when the installed version is at least the
        // available one, and 1 otherwise. For example, installed 3 with available 5 gives 1, 5 and
        // 5 gives -1, and 0 and 0 gives 0.
        status.result = (i != 0 || availableVersion != 0) ? i >= availableVersion ? -1 : 1 : 0;
        return status;
    }

    @Override // app.time.Clock
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override // app.version.VersionSource
    public int getInstalledVersion(Context context, String str) {
        return VersionUtil.getInstalledVersion(context, str);
    }

    @Override // app.install.InstallCallback
    public boolean isAvailable(ParcelItem parcelItem) {
        // Always false, so no item is ever reported as available.
        return false;
    }

    @Override // app.results.ResultCallback
    public void onResult(int i, Serializable serializable) {
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            // Code 9 and any unknown code map to an empty name.
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only codes 6, 7 and 8 are logged, and for them the payload is cast to Throwable, so a
        // caller must pass a Throwable or null with those codes. Other codes produce no log.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) serializable);
        }
    }

    @Override // app.tasks.OnSuccessListener
    public Object resolve(Coordinates coordinates) {
        return null;
    }

    @Override // app.version.VersionSource
    public int getAvailableVersion(Context context, String str, boolean z) {
        return VersionUtil.getAvailableVersion(context, str, z);
    }

    public Signature[] getSigningSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when no package has that name. The flag value goes to
        // getPackageInfo unchanged.
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        ArrayList arrayList = new ArrayList();
        Iterator it = componentRegistrar.getComponents().iterator();
        while (it.hasNext()) {
            ComponentInfo componentInfo = (ComponentInfo) it.next();
            String str = componentInfo.name;
            // A component without a name is added as is. A named one is replaced by a copy whose
            // other fields match the original, with a ComponentWrapper built from 3, the name and
            // the original. The output keeps the input's order and length.
            if (str != null) {
                ComponentWrapper componentWrapper = new ComponentWrapper(3, str, componentInfo);
                componentInfo = new ComponentInfo(str, componentInfo.provided, componentInfo.required, componentInfo.kind, componentInfo.flags, componentWrapper, componentInfo.publishers);
            }
            arrayList.add(componentInfo);
        }
        return arrayList;
    }

    @Override // app.tasks.OnCompleteListener
    public void onComplete(Coordinates coordinates) {
        // Throws only if task is null; otherwise nothing happens.
        Intrinsics.checkNotNullParameter(coordinates, "task");
    }

    /**
     * Used for DEFAULT. Unlike the View constructor, it creates no helper.
     */
    public ProfileInstallerCompat() {
    }
}
