package app.base;

import android.webkit.ValueCallback;

import jp.co.evvario.jrepoint.controller.WebMainFragment;

/**
 * Receives the outerHTML (JSON-quoted) of the password-registration completion page. The page
 * stays on screen; once it has been read back, the progress shown while the password pages
 * loaded is dropped.
 */
public final class HtmlCallback implements ValueCallback<String> {
    public final WebMainFragment fragment;

    public HtmlCallback(WebMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceiveValue(String html) {
        if (fragment.isAdded()) {
            fragment.resetPage();
        }
    }
}
