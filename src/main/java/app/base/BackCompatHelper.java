/*
 * Static wrappers around platform calls that exist only on newer Android releases, such as typed
 * intent extras and back-gesture callbacks.
 */
package app.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.data.NoticeData;

public abstract class BackCompatHelper {
    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        PackageManager.PackageInfoFlags of;
        // 1 is the PackageManager.GET_ACTIVITIES bit, so package queries made with these flags
        // include the activity list.
        of = PackageManager.PackageInfoFlags.of(1L);
        return of;
    }

    public static OnBackInvokedCallback asBackCallback(Object obj) {
        return (OnBackInvokedCallback)obj;
    }

    public static Object getNoticeData(Intent intent) {
        // The class-typed overload returns null when the extra is missing or is not a NoticeData.
        return intent.getParcelableExtra("notice_data", NoticeData.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // PRIORITY_OVERLAY ranks the callback above default-priority ones, so it receives the back
        // gesture first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
