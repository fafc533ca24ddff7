package jp.co.evvario.jrepoint.controller.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import app.data.NoticeData;
import jp.co.evvario.jrepoint.controller.boot.StartActivity;

/**
 * Shows a push notice (extra "notice_data") as a dialog. OK opens the app with the notice, which
 * the start-up screens hand on to the main screen; Cancel or dismissing only closes the dialog.
 */
public class NotifyDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NoticeData notice = getIntent().getParcelableExtra("notice_data");
        if (notice == null) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(notice.title)
                .setMessage(notice.getBody())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(this, StartActivity.class);
                    intent.putExtra("notice_data", notice);
                    // An area notice (type "5", from the area monitor) starts the app as launch type 2,
                    // which goes straight to the main screen and its check-in for the station.
                    if ("5".equals(notice.noticeType)) {
                        intent.putExtra("key_launch_type", 2);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
