/*
 * Shows the second-password screen, where the user types a numeric password or, with biometric
 * unlock on, a biometric prompt supplies the saved one. onViewReady reads the stored offline
 * biometric flag into lockOn, wires the click handlers and arms pendingPrompt. onResume then sets
 * the lock controls from biometric availability and may open the prompt. A valid password goes
 * through verifyPassword to loader request 5. On success, onResultLoaded stores the password
 * encrypted, saves the lock flag and finishes the activity with result 2. AuthCallback reaches
 * back into password, lockOn and toggleView and calls verifyPassword.
 */
package app.auth2;

import app.R;
import app.api2.ApiLoader;
import app.api2.AsyncLoader;
import app.base.BaseActivity;
import app.base.BaseFragment;
import app.crypto.BasicInfoCache;
import app.data.CallResult;
import app.data.UserInfo;
import app.network.NetworkUtils;
import app.network.ScreenPage;
import app.network.WebHelper;
import app.util2.AppUtils;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import app.crypto.BasicInfoLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.types.DspTypeHelper;

import kotlin.jvm.internal.Ref;

import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import app.prompt.PromptInfoBuilder;

import org.apache.commons.lang3.StringUtils;

public class PasswordFragment extends BaseFragment {
    public TextView toggleView;
    public TextView secondView;
    public TextView hintView;
    /**
     * Mirrors the stored flgOfflineBarCodeBiometicsUse value, where "1" means biometric unlock is
     * on.
     */
    public boolean lockOn;
    /**
     * Set from the "appsetting" argument; when true the lock controls stay hidden and onResume
     * skips all biometric handling.
     */
    public boolean appSetting;
    /**
     * Armed in onViewReady when the lock is on and consumed by the next onResume, which prompts
     * once and clears it.
     */
    public boolean pendingPrompt;
    /**
     * Password to verify, filled either by the submit button or by AuthCallback from stored
     * preferences.
     */
    public String password;
    /**
     * True from sending the verification until a successful result; while it stays true, each
     * onResume sends the request again.
     */
    public boolean verifying;

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater != null ? inflater.inflate(R.layout.frag_password, container, false) : null;
    }

    @Override
    public final void onViewReady(Bundle savedInstanceState) {
        //Initialize
        final Bundle bundle = getArguments();
        final View rootView = getView();

        // Without a view no widget can be bound, so the method stops before reading or writing any
        // settings.
        if (rootView == null) return;

        FragmentActivity activity = this.requireActivity();
        BasicInfoCache cache = BasicInfoLoader.load(activity);
        String lockValue = null;

        if (cache != null) {
            UserInfo userInfo = cache.basicData;

            if (userInfo != null) {
                lockValue = userInfo.flgOfflineBarCodeBiometicsUse;
            }
        }

        // StringUtils.equals is null-safe, so a missing cache or user info leaves lockOn false.
        lockOn = StringUtils.equals("1", lockValue);

        toggleView = rootView.findViewById(R.id.tv_pwd_lock);
        secondView = rootView.findViewById(R.id.label_pwd_notes);
        hintView = rootView.findViewById(R.id.label_pwd_notes_locked);
        clearErrors();

        //Setting Settings
        if (bundle != null) {
            // Only the exact value "1" enables app-setting mode; a missing argument defaults to
            // "0".
            appSetting = StringUtils.equals("1", bundle.getString("appsetting", "0"));
        }

        if (appSetting) {
            //Deactivate
            if (toggleView != null) {
                toggleView.setVisibility(View.GONE);
            }

            if (secondView != null) {
                secondView.setVisibility(View.GONE);
            }

            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        } else {
            //Lock and Verify function
            final Context context = requireContext();
            String lockState = "0";
            int drawableId;

            if (lockOn) {
                drawableId = R.drawable.btn_on;
                lockState = "1";
            } else {
                drawableId = R.drawable.btn_off;
            }

            Drawable drawable = ContextCompat.getDrawable(context, drawableId);

            if (toggleView != null) {
                toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            //Save basic info
            Context saveContext = requireContext();
            // Writes back "0" or "1", so any other stored value is normalized to what lockOn
            // shows.
            BasicInfoCache saveCache = BasicInfoLoader.load(saveContext);
            UserInfo basicInfo = saveCache != null ? saveCache.basicData : null;

            basicInfo.flgOfflineBarCodeBiometicsUse = lockState;
            saveCache.saveBasic(saveContext, basicInfo);

            View lockRow = rootView.findViewById(R.id.tv_pwd_lock);

            if (lockRow != null) {
                lockRow.setOnClickListener(this);
            }

            // Defers the prompt to onResume, where biometric availability is checked first.
            if (lockOn) {
                pendingPrompt = true;
            }
        }

        final View submitButton = rootView.findViewById(R.id.btn_pwd_submit);

        if (submitButton != null) {
            submitButton.setOnClickListener(this);
        }

        final View sendButton = rootView.findViewById(R.id.btn_send_pwd);

        if (sendButton != null) {
            sendButton.setOnClickListener(this);
        }
    }

    @Override
    public final void onClickItem(final View v) {
        String url;

        // pendingNotice selects which of two web pages the send-password button opens; the second
        // passes through the login page first.
        if (NetworkUtils.pendingNotice) {
            url = "https://www2.loyalty.example/password2/";
        } else {
            url = "https://www2.loyalty.example/login/?service_url=/password2/";
        }

        Integer viewId;

        if (v != null) {
            viewId = v.getId();
        } else {
            viewId = null;
        }

        if (viewId != null && viewId.intValue() == R.id.btn_pwd_submit) {
            clearErrors();
            String errorMessage;
            View rootView = getView();
            if (rootView == null) {
                errorMessage = getString(R.string.msg_e_unknown);
            } else {
                // Length must lie between the min and max digit resources inclusive; with limits
                // of 4 and 8, for example, "123" is rejected while "12345" goes on to the digit
                // check.
                int maxDigits = getResources().getInteger(R.integer.security_password_max_digit);

                int minDigits = getResources().getInteger(R.integer.security_password_min_digit);

                EditText passwordField = rootView.findViewById(R.id.et_pwd);

                // String.valueOf on a null text gives "null", which passes the empty check and is
                // then rejected by the length or digit check.
                String input = String.valueOf(passwordField != null ? passwordField.getText() : null);

                boolean valid;
                valid = !StringUtils.isEmpty(input) && input.length() >= minDigits && input.length() <= maxDigits;

                if (valid) {
                    if (!StringUtils.isEmpty(input)) {
                        // Accepts only ASCII digits 0 to 9, so "12a4" passes the length check but
                        // fails here and gets msg_e_0005.
                        Pattern digitsPattern = Pattern.compile("^[\\u0030-\\u0039]+$");

                        valid = digitsPattern.matcher(input).matches();
                    } else {
                        valid = true;
                    }
                }

                if (!valid) {
                    // An empty input gets its own message; every other rejection, by length or by
                    // a non-digit, shares one.
                    if (StringUtils.isEmpty(input)) {
                        errorMessage = getString(R.string.msg_e_0007);
                    } else {
                        errorMessage = getString(R.string.msg_e_0005);
                    }

                    highlightField(R.id.et_pwd);
                } else {
                    password = input;
                    errorMessage = "";
                }
            }

            // An empty errorMessage means the input passed and is sent for verification; otherwise
            // a general header and the specific detail are shown.
            if (!StringUtils.isEmpty(errorMessage)) {
                showError(R.id.lbl_errors, this.getString(R.string.msg_e_8500));
                showError(R.id.lbl_error_detail, errorMessage);
            } else {
                verifyPassword();
            }
        } else if (viewId != null && viewId.intValue() == R.id.btn_send_pwd) {
            openLink(url);
        } else if (viewId != null && viewId.intValue() == R.id.tv_pwd_lock) {
            toggleLock();
        }
    }

    public final void verifyPassword() {
        // An empty password, which AuthCallback produces when nothing was saved, goes to
        // toggleLock instead of the server.
        if (StringUtils.isEmpty(this.password)) {
            this.toggleLock();
        } else {
            this.verifying = true;

            Bundle args = new Bundle();
            args.putString("sec_pwd", password);

            // Request id 5 must match the case handled in createLoader and onResultLoaded; the
            // password travels under the "sec_pwd" key.
            this.initLoader(5, args, this);
        }
    }

    @Override
    public final void onResultLoaded(final AsyncLoader loader, final CallResult result) {
        int requestId = loader.requestId;
        // The request id is mapped through DspTypeHelper, with out-of-range ids falling back to 1,
        // and only the mapping that lands on case 5 is handled.
        int type = requestId > 0 && DspTypeHelper.values(30).length > requestId ? DspTypeHelper.values(30)[requestId] : 1;

        switch (DspTypeHelper.ordinal(type)) {
            // Password verification request
            case 5:
                this.destroyLoader(loader.requestId);
                this.hideProgress();

                // Only result code "0000" counts as success; any other code or a null result shows
                // the general error, and verifying stays true.
                if (!StringUtils.equals(result != null ? result.resultCode : null, "0000")) {
                    this.showError(R.id.lbl_errors, this.getString(R.string.msg_e_8500));
                } else {
                    Context context = this.requireContext();

                    String password = this.password;
                    SharedPreferences preferences = context.getSharedPreferences("jp.co.evvario.jrepoint", 0);

                    SharedPreferences.Editor editor = preferences.edit();
                    // The plain-text key is dropped and the password kept only encrypted under
                    // "2ndPasswordE", which AuthCallback reads first.
                    editor.remove("2ndPassword");
                    editor.putString("2ndPasswordE", AppUtils.encryptString(password));
                    editor.apply();

                    // Saves the switch state again so the stored flag matches what the user left
                    // on screen.
                    String lock = lockOn ? "1" : "0";
                    FragmentActivity activity = this.requireActivity();
                    BasicInfoCache cache = BasicInfoLoader.load(activity);

                    UserInfo userInfo = cache != null ? cache.basicData : null;

                    userInfo.flgOfflineBarCodeBiometicsUse = lock;
                    cache.saveBasic(activity, userInfo);

                    this.verifying = false;

                    BaseActivity baseActivity;
                    baseActivity = this.baseActivity;

                    // Finishes the host activity with result 2 and then applies its closing
                    // transition, each step guarded against a null baseActivity.
                    if (baseActivity != null) {
                        baseActivity.finishWithResult(2);
                    }

                    baseActivity = this.baseActivity;

                    if (baseActivity != null) {
                        baseActivity.applyFinishTransition();
                    }
                }
                break;
        }
    }

    @Override
    public final AsyncLoader createLoader(int requestId, Bundle args) {
        int type = requestId > 0 && DspTypeHelper.values(30).length > requestId ? DspTypeHelper.values(30)[requestId] : 1;

        switch (DspTypeHelper.ordinal(type)) {
            // Password verification request
            case 5:
                // The progress shown here is hidden in onResultLoaded when request 5 returns.
                this.showProgress();

                Context context = this.getContext();

                return new ApiLoader(context, args, 10);
        }

        // Any other mapped id yields no loader.
        return null;
    }

    /**
     * Empties and hides both error labels and resets the password field's background drawable
     * level to 0.
     */
    public final void clearErrors() {
        View rootView = this.getView();

        if (rootView == null) return;

        TextView label = rootView.findViewById(R.id.lbl_errors);

        if (label != null) {
            label.setText("");
        }

        if (label != null) {
            label.setVisibility(View.GONE);
        }

        label = rootView.findViewById(R.id.lbl_error_detail);

        if (label != null) {
            label.setText("");
        }

        if (label != null) {
            label.setVisibility(View.GONE);
        }

        View currentView = this.getView();
        if (currentView != null) {
            EditText passwordField = currentView.findViewById(R.id.et_pwd);

            Drawable background = passwordField.getBackground();
            background.setLevel(0);
        }
    }

    /**
     * Does nothing before the view exists, and a label id absent from the layout is ignored.
     */
    public final void showError(int labelId, String message) {
        View rootView = this.getView();

        if (rootView == null) return;

        TextView label = rootView.findViewById(labelId);

        if (label != null) {
            label.setText(message);
        }

        if (label != null) {
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turning off needs no confirmation and saves "0" at once. Turning on only opens the prompt,
     * and AuthCallback sets lockOn and the stored flag after a successful authentication.
     */
    public final void toggleLock() {
        final Context context = this.requireContext();

        if (lockOn) {
            this.lockOn = false;
            int drawableId = R.drawable.btn_off;

            TextView toggle = this.toggleView;
            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
            if (toggle != null) {
                toggle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            Context saveContext = this.requireContext();
            BasicInfoCache cache = BasicInfoLoader.load(saveContext);

            UserInfo userInfo = cache != null ? cache.basicData : null;

            userInfo.flgOfflineBarCodeBiometicsUse = "0";
            cache.saveBasic(saveContext, userInfo);
        } else {
            this.authenticate(false);
        }
    }

    public final void authenticate(boolean useSavedPassword) {
        // Holds "0" until AuthCallback or a failed authenticate call changes it.
        Ref.ObjectRef state = new Ref.ObjectRef();
        state.element = "0";

        // canAuthenticate returns BiometricManager codes: 0 success, 1 hardware unavailable, 11
        // none enrolled, 12 no hardware. Codes 1, 11 and 12 do nothing here, and any other code
        // throws.
        switch (BiometricManager.from(this.requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case 0:
                PromptInfoBuilder builder = new PromptInfoBuilder();
                builder.title = this.getString(R.string.label_pwd);
                builder.subtitle = this.getString(R.string.msg_gps_security);
                builder.negativeButtonText = "キャンセル";
                BiometricPrompt.PromptInfo promptInfo = builder.build();
                Context context = this.requireContext();

                Executor executor = ContextCompat.getMainExecutor(context);

                // The callback gets this fragment as owner and the flag as enabled: true reloads
                // and verifies the saved password, false turns the lock on.
                BiometricPrompt prompt =
                        new BiometricPrompt(this, executor,
                                new AuthCallback(state, useSavedPassword,
                                        this, context));

                try {
                    prompt.authenticate(promptInfo);
                } catch (Exception e) {
                    // If the prompt cannot be shown, only the state changes, to "1".
                    state.element = "1";
                }

                break;
            case 1:
            case 11:
                break;
            case 12:
                break;
            default:
                throw (new IllegalStateException(""));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        WebHelper.logScreenView(ScreenPage.PW2ND_AUTH.ordinal());

        // An unfinished verification is sent again on each resume until a successful result clears
        // the flag.
        if (verifying) {
            verifyPassword();
        } else if (!appSetting) {
            Drawable drawable;
            Context context = this.requireContext();
            int drawableId;
            if (lockOn) {
                drawableId = R.drawable.btn_on;
            } else {
                drawableId = R.drawable.btn_off;
            }
            FragmentActivity activity = this.requireActivity();

            String status;
            // Maps availability to "0" ready, "2" nothing enrolled and "3" anything else.
            switch (BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case 0:
                status = "0";
                break;
            case 11:
                status = "2";
                break;
            default:
                status = "3";
                break;
            }

            boolean isLockAvailable = StringUtils.equals("0", status);
            boolean hideDetails = StringUtils.equals("2", status);

            // When ready, the switch and notes show, the locked hint hides, and an armed prompt
            // opens to use the saved password.
            if (isLockAvailable) {
                if (toggleView != null) {
                    toggleView.setVisibility(View.VISIBLE);
                }

                if (secondView != null) {
                    secondView.setVisibility(View.VISIBLE);
                }

                drawable = ContextCompat.getDrawable(context, drawableId);

                if (toggleView != null) {
                    toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }

                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }

                if (pendingPrompt) {
                    authenticate(true);
                }
            } else if (hideDetails) {
                // With nothing enrolled, the switch and notes hide and the locked hint shows
                // instead.
                if (toggleView != null) {
                    toggleView.setVisibility(View.GONE);
                }

                if (secondView != null) {
                    secondView.setVisibility(View.GONE);
                }

                drawable = ContextCompat.getDrawable(context, drawableId);

                if (toggleView != null) {
                    toggleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                }

                if (hintView != null) {
                    hintView.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other status hides all three views.
                if (toggleView != null) {
                    toggleView.setVisibility(View.GONE);
                }

                if (secondView != null) {
                    secondView.setVisibility(View.GONE);
                }

                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
            }
            // Cleared even when no prompt opened, so the automatic prompt is tried only on the
            // first resume after onViewReady.
            pendingPrompt = false;
        }
    }
}
