package app.base;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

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
                        request.grant(request.getResources());
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                break;
            default:
                if (request != null) {
                    try {
                        request.grant(request.getResources());
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
        }
    }
}
