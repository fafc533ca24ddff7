package app.base;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.Objects;

import app.network.NetworkUtils;

public final class PermissionChromeClient extends WebChromeClient {
    public final int mode;

    public PermissionChromeClient(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        switch (mode) {
            case 0:
                if (request != null) {
                    try {
                        answer(request);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            default:
                if (request != null) {
                    try {
                        answer(request);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
        }
    }

    /** Grants a page of the app's own site what it asks for and denies any other page. */
    private static void answer(PermissionRequest request) {
        if (isAppPage(request.getOrigin())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    /**
     * Only pages of the app's own site (the scheme and host of a NetworkUtils.baseUrls entry) are
     * given the resources they ask for.
     */
    private static boolean isAppPage(Uri origin) {
        if (origin == null) {
            return false;
        }
        for (String baseUrl : NetworkUtils.baseUrls) {
            Uri base = Uri.parse(baseUrl);
            if (Objects.equals(base.getScheme(), origin.getScheme()) && Objects.equals(base.getAuthority(), origin.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
