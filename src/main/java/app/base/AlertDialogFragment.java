package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import jp.co.evvario.jrepoint.R;
import util.StringUtils;

/**
 * AlertDialog を表示する DialogFragment
 */
public final class AlertDialogFragment extends DialogFragment {

    public String title;           // タイトル
    public String message;         // 内容メッセージ
    public String positiveLabel;   // 肯定ボタンラベル
    public String negativeLabel;   // 否定ボタンラベル

    public DialogInterface.OnClickListener positiveListener;      // 肯定ボタンのリスナ
    public DialogInterface.OnClickListener negativeListener;      // 否定ボタンのリスナ

    public static AlertDialog shownDialog = null; // 表示中のダイアログ

    /**
     * Dialog生成
     *
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        // Title
        builder.setTitle(Objects.toString(title, ""));

        // メッセージ
        builder.setMessage(Objects.toString(message, ""));

        // 肯定ボタン
        if (positiveListener == null) {
            // Defaulted here, so after onCreateDialog the positive listener is never null.
            positiveListener = new CancelClickListener(1);
        }

        builder.setPositiveButton(positiveLabel, positiveListener);

        // 否定ボタン（不要なら追加しない）
        if (!StringUtils.isEmpty(negativeLabel)) {
            if (negativeListener == null) {
                negativeListener = new CancelClickListener(2);
            }
            builder.setNegativeButton(negativeLabel, negativeListener);
        }

        // 戻りボタン押下処理設定
        builder.setOnKeyListener(new BackKeyListener(this));

        // Static, so all instances share one reference and the latest created dialog replaces it.
        shownDialog = builder.create();

        // 領域外タッチでのキャンセル無効
        if (shownDialog != null) {
            shownDialog.setCanceledOnTouchOutside(false);
        }

        // タップで消えなくする
        setCancelable(false); // Prohibiting dismiss operations
        // The dialog held by the fragment is made non-cancelable only when one is already assigned.
        Dialog d = getDialog();
        if (d != null) {
            d.setCancelable(false);
        }

        return shownDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared by whichever instance is destroyed, even if another instance created the dialog
        // now stored.
        shownDialog = null;
    }
}
