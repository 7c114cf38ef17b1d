/*
 * Runs phone-and-code login for a membership. On create it pads the toolbar and content for the
 * system bars and fills in the phone number saved by an earlier login. The send-code button checks
 * the phone and calls MembershipApi.sendVerificationCode; a successful answer starts a 60-second
 * countdown that keeps the button disabled. The login button checks both fields and calls
 * MembershipApi.login. It then reads the token from the answer, saves the phone, token and enabled
 * flag, and returns RESULT_OK with the phone. OkHttp answers arrive on a background thread, so
 * each UI change is posted with runOnUiThread, and onDestroy cancels the shared codeTimer.
 */
package io.tallerex.membership;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;

import io.tallerex.R;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText phoneInput;
    private EditText verificationCodeInput;
    private Button sendCodeButton;
    private Button loginButton;
    private TextView statusView;
    private CountDownTimer codeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login_title);
        setContentView(R.layout.activity_login);

        MaterialToolbar toolbar = findViewById(R.id.login_toolbar);
        // The padding is captured once, so each inset pass adds the bar sizes to the layout
        // padding rather than to padding already grown by an earlier pass.
        final int toolbarStart = toolbar.getPaddingLeft();
        final int toolbarTop = toolbar.getPaddingTop();
        final int toolbarEnd = toolbar.getPaddingRight();
        final int toolbarBottom = toolbar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The toolbar takes the left, top and right bars and leaves its bottom alone, because
            // the content root takes the bottom bar.
            view.setPadding(
                    toolbarStart + bars.left,
                    toolbarTop + bars.top,
                    toolbarEnd + bars.right,
                    toolbarBottom
            );
            // The insets are returned unchanged rather than consumed.
            return windowInsets;
        });
        toolbar.setNavigationOnClickListener(view -> finish());
        // Asks for a fresh inset pass so the listener runs even if insets were dispatched before
        // it was set.
        ViewCompat.requestApplyInsets(toolbar);

        View contentRoot = findViewById(R.id.login_content_root);
        final int contentStart = contentRoot.getPaddingLeft();
        final int contentTop = contentRoot.getPaddingTop();
        final int contentEnd = contentRoot.getPaddingRight();
        final int contentBottom = contentRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The top is left at its layout value, since the toolbar above already absorbs the
            // status bar.
            view.setPadding(
                    contentStart + bars.left,
                    contentTop,
                    contentEnd + bars.right,
                    contentBottom + bars.bottom
            );
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(contentRoot);

        phoneInput = findViewById(R.id.login_phone);
        verificationCodeInput = findViewById(R.id.login_verification_code);
        sendCodeButton = findViewById(R.id.login_send_code);
        loginButton = findViewById(R.id.login_submit);
        statusView = findViewById(R.id.login_status);

        SharedPreferences preferences = getSharedPreferences(MembershipAuth.PREFS, MODE_PRIVATE);
        // The default is an empty string when no phone has been stored yet.
        phoneInput.setText(preferences.getString(MembershipAuth.KEY_PHONE, ""));

        sendCodeButton.setOnClickListener(view -> sendVerificationCode());
        loginButton.setOnClickListener(view -> login());
    }

    private void sendVerificationCode() {
        String phone = phoneInput.getText().toString().trim();
        // The phone is trimmed before this check, which wants exactly 11 digits starting with 1.
        if (!MembershipAuth.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.login_phone_invalid));
            phoneInput.requestFocus();
            return;
        }

        // The button stays disabled while the request is in flight. It is enabled again only by
        // showCodeError or by the countdown's onFinish.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(R.string.login_code_sending);
        MembershipApi.sendVerificationCode(phone, new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // Only retCode "0000" counts as success. Any other value throws with the
                    // server's retMsg, which the catch below shows in a toast.
                    if (!"0000".equals(json.optString("retCode"))) {
                        throw new IllegalStateException(json.optString("retMsg", "验证码发送失败"));
                    }
                    JSONObject data = json.optJSONObject("data");
                    // Even with "0000", a data object whose state is "2" is a failure. A missing
                    // data object still counts as success.
                    if (data != null && "2".equals(data.optString("state"))) {
                        throw new IllegalStateException(data.optString("retMsg", "验证码发送失败"));
                    }
                    // A CountDownTimer needs a thread with a Looper, so the timer is created on
                    // the UI thread and not on the OkHttp callback thread.
                    runOnUiThread(LoginActivity.this::startCodeCountdown);
                } catch (Exception exception) {
                    // JSON parse errors take this path too, and a null exception message falls
                    // back to the default text.
                    String message = exception.getMessage() == null ? "验证码发送失败" : exception.getMessage();
                    showCodeError(message);
                }
            }

            @Override
            public void onFailure(String message) {
                showCodeError(message);
            }
        });
    }

    private void startCodeCountdown() {
        // A send-code answer that arrives after onDestroy starts no countdown, as nothing would
        // cancel it.
        if (isDestroyed()) {
            return;
        }
        // Runs 60 seconds with a tick about every second, and stores the timer so onDestroy can
        // cancel it.
        codeTimer = new CountDownTimer(60_000L, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setEnabled(false);
                // Rounds up to whole seconds, so 59,400 ms left shows 60 and 400 ms shows 1. The
                // label never reads 0 before onFinish.
                long seconds = (millisUntilFinished + 999L) / 1_000L;
                sendCodeButton.setText(getString(R.string.login_code_countdown, seconds));
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.login_send_code);
            }
        }.start();
    }

    /**
     * This is called from the network callback thread, so the button reset and toast are posted to
     * the UI thread.
     */
    private void showCodeError(String message) {
        runOnUiThread(() -> {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.login_send_code);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    private void login() {
        String phone = phoneInput.getText().toString().trim();
        String verificationCode = verificationCodeInput.getText().toString().trim();

        if (!MembershipAuth.isValidPhone(phone)) {
            phoneInput.setError(getString(R.string.login_phone_invalid));
            phoneInput.requestFocus();
            return;
        }
        // The code must be 4 to 8 digits once trimmed.
        if (!MembershipAuth.isValidVerificationCode(verificationCode)) {
            verificationCodeInput.setError(getString(R.string.login_code_required));
            verificationCodeInput.requestFocus();
            return;
        }

        // Disables the login button and shows the processing status until showError or the success
        // path clears it.
        setBusy(true);
        MembershipApi.login(phone, verificationCode, readDeviceId(), new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (!"0000".equals(json.optString("retCode"))) {
                        throw new IllegalStateException(json.optString("retMsg", "登录失败"));
                    }
                    // The token may come as a plain string in "data" or as data.token inside an
                    // object. {"data":"abc"} gives "abc", {"data":{"token":"abc"}} gives "abc",
                    // and {"data":{}} gives "", which fails below.
                    String token = json.optString("data", "");
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        token = data.optString("token", "");
                    }
                    if (TextUtils.isEmpty(token)) {
                        throw new IllegalStateException("登录凭证为空");
                    }

                    // The enabled flag is set to true because MembershipAuth.isValid rejects a
                    // stored token without it. apply() writes in the background, but the in-memory
                    // preferences update at once.
                    getSharedPreferences(MembershipAuth.PREFS, MODE_PRIVATE)
                            .edit()
                            .putString(MembershipAuth.KEY_PHONE, phone)
                            .putString(MembershipAuth.KEY_TOKEN, token)
                            .putBoolean(MembershipAuth.KEY_TOKEN_ENABLED, true)
                            .apply();

                    runOnUiThread(() -> {
                        setBusy(false);
                        // The result is set before finish so the calling screen receives the phone
                        // extra.
                        setResult(RESULT_OK, new Intent().putExtra(MembershipAuth.KEY_PHONE, phone));
                        finish();
                    });
                } catch (Exception exception) {
                    String message = exception.getMessage() == null ? "登录失败" : exception.getMessage();
                    showError(message);
                }
            }

            @Override
            public void onFailure(String message) {
                showError(message);
            }
        });
    }

    /**
     * Posting to the UI thread lets this be called from any thread. The status line is visible
     * only while busy.
     */
    private void setBusy(boolean busy) {
        runOnUiThread(() -> {
            loginButton.setEnabled(!busy);
            loginButton.setText(busy ? R.string.login_processing : R.string.login_submit);
            statusView.setText(busy ? getString(R.string.login_processing) : "");
            statusView.setVisibility(busy ? View.VISIBLE : View.GONE);
        });
    }

    private void showError(String message) {
        runOnUiThread(() -> {
            setBusy(false);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onDestroy() {
        // codeTimer is null if no code was ever sent successfully.
        if (codeTimer != null) {
            codeTimer.cancel();
        }
        super.onDestroy();
    }

    private String readDeviceId() {
        // Without consent, and whenever ANDROID_ID is empty, the placeholder "unknown-device" is
        // sent instead of the real ID.
        if (!ConsentHelper.isAccepted(this)) {
            return "unknown-device";
        }
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(deviceId) ? "unknown-device" : deviceId;
    }
}
