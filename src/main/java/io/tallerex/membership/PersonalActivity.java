/*
 * Shows the signed-in phone, the login state and the VIP membership state, and lets the user log
 * in, log out or open the VIP screen. Login data comes from the "loginToken" preferences, and the
 * VIP end date is cached in the "membership_payment" preferences. Each pass first renders the
 * cached end date. refreshMembership then asks MembershipApi for a fresh date, rewrites the cache
 * and renders again. Logout clears both preference files and closes the screen.
 */
package io.tallerex.membership;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.tallerex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PersonalActivity extends AppCompatActivity {
    private static final String PAYMENT_PREFS = "membership_payment";
    /**
     * PersonalProfile.clearMembershipCache removes the same literal key, so renaming it here also
     * needs a change there.
     */
    private static final String KEY_VIP_END_DATE = "vip_end_date";
    private static final int REQUEST_LOGIN = 4102;

    private TextView phoneView;
    private TextView loginStateView;
    private TextView membershipStateView;
    private TextView membershipEndDateView;
    private TextView membershipActionView;
    private Button loginButton;
    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.personal_title);
        setContentView(R.layout.activity_personal);

        View contentRoot = findViewById(R.id.personal_content_root);
        // The layout's own padding is captured once, outside the listener, so each inset dispatch
        // adds the bar size to the original value instead of to padding set by an earlier
        // dispatch; with 16 top padding and a 24 status bar the result stays 40 on every pass
        // rather than growing to 64.
        int contentTopPadding = contentRoot.getPaddingTop();
        int contentBottomPadding = contentRoot.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    view.getPaddingLeft(),
                    contentTopPadding + systemBars.top,
                    view.getPaddingRight(),
                    contentBottomPadding + systemBars.bottom
            );
            return insets;
        });
        // Asks for a fresh inset dispatch so the listener just attached runs for the current
        // insets.
        ViewCompat.requestApplyInsets(contentRoot);

        MaterialToolbar toolbar = findViewById(R.id.personal_toolbar);
        int toolbarLeftPadding = toolbar.getPaddingLeft();
        int toolbarTopPadding = toolbar.getPaddingTop();
        int toolbarRightPadding = toolbar.getPaddingRight();
        int toolbarBottomPadding = toolbar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The toolbar takes the top, left and right bar insets but keeps its own bottom
            // padding; the bottom bar inset is applied to the content root instead.
            view.setPadding(
                    toolbarLeftPadding + systemBars.left,
                    toolbarTopPadding + systemBars.top,
                    toolbarRightPadding + systemBars.right,
                    toolbarBottomPadding
            );
            return insets;
        });
        toolbar.setNavigationOnClickListener(view -> finish());
        ViewCompat.requestApplyInsets(toolbar);

        ((ImageView) findViewById(R.id.personal_avatar)).setImageResource(R.drawable.ic_profile_avatar);
        phoneView = findViewById(R.id.personal_phone);
        loginStateView = findViewById(R.id.personal_login_state);
        membershipStateView = findViewById(R.id.personal_membership_state);
        membershipEndDateView = findViewById(R.id.personal_membership_end_date);
        membershipActionView = findViewById(R.id.personal_membership_action);
        loginButton = findViewById(R.id.personal_login);
        logoutButton = findViewById(R.id.personal_logout);

        // When LoginActivity returns, onResume re-reads the login preferences, and that refreshes
        // the buttons and the phone.
        loginButton.setOnClickListener(view -> startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN));
        logoutButton.setOnClickListener(view -> confirmLogout());
        membershipActionView.setOnClickListener(view -> startActivity(new Intent(this, VipActivity.class)));

        // onCreate and onResume both run this pair, so the first display renders twice and sends
        // two membership requests.
        renderAccount();
        refreshMembership();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // phoneView is bound in onCreate; the check keeps rendering from touching views that are
        // not yet bound.
        if (phoneView != null) {
            renderAccount();
            refreshMembership();
        }
    }

    private void renderAccount() {
        SharedPreferences preferences = getSharedPreferences("loginToken", MODE_PRIVATE);
        String phone = preferences.getString("phone", "").trim();
        boolean loggedIn = MembershipAuth.isValid(
                phone,
                preferences.getString("token", ""),
                preferences.getBoolean("tokenEnable", false)
        );

        // The phone is trimmed before masking; when logged out, a fixed string resource is shown
        // instead.
        phoneView.setText(loggedIn ? PersonalProfile.maskPhone(phone) : getString(R.string.personal_phone_not_logged_in));
        loginStateView.setText(loggedIn ? R.string.personal_logged_in : R.string.personal_not_logged_in);
        loginStateView.setTextColor(ContextCompat.getColor(this, loggedIn ? R.color.success : R.color.error));
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // A logged-out user gets "" here, so a leftover cached end date is never shown as a
        // membership.
        renderMembership(loggedIn ? getCachedEndDate() : "");
    }

    private void confirmLogout() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.personal_logout_title)
                .setMessage(R.string.personal_logout_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.personal_logout_confirm, (dialog, which) -> logout())
                .show();
    }

    /**
     * The key names come from PersonalProfile and Editor::remove is passed as the KeyRemover;
     * apply updates the in-memory preferences at once, so any screen reading them after finish
     * sees the cleared values.
     */
    private void logout() {
        SharedPreferences.Editor loginEditor = getSharedPreferences("loginToken", MODE_PRIVATE).edit();
        PersonalProfile.clearLoginSession(loginEditor::remove);
        loginEditor.apply();
        SharedPreferences.Editor paymentEditor = getSharedPreferences(PAYMENT_PREFS, MODE_PRIVATE).edit();
        PersonalProfile.clearMembershipCache(paymentEditor::remove);
        paymentEditor.apply();
        finish();
    }

    /**
     * A logged-out user gets the empty state with no network call. On success, data.vipEndDate
     * replaces the cached date. onFailure and any exception while parsing leave both the cache and
     * the last render unchanged.
     */
    private void refreshMembership() {
        if (!isLoggedIn()) {
            renderMembership("");
            return;
        }
        MembershipApi.getMembership(readDeviceId(), new MembershipApi.JsonCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject data = new JSONObject(responseBody).optJSONObject("data");
                    String endDate = data == null ? "" : data.optString("vipEndDate", "").trim();
                    SharedPreferences.Editor editor = getSharedPreferences(PAYMENT_PREFS, MODE_PRIVATE).edit();
                    // An empty value or the text "null", in any case, deletes the entry instead of
                    // storing it, so getCachedEndDate falls back to "".
                    if (TextUtils.isEmpty(endDate) || "null".equalsIgnoreCase(endDate)) {
                        editor.remove(KEY_VIP_END_DATE);
                    } else {
                        editor.putString(KEY_VIP_END_DATE, endDate);
                    }
                    editor.apply();
                    // runOnUiThread makes the view updates run on the main thread, whichever
                    // thread the callback uses.
                    runOnUiThread(() -> renderMembership(endDate));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
    }

    /**
     * Chooses between VIP, expired and non-member; only the last shows the buy text instead of
     * renew. For example, "2020-01-01 00:00:00" that isVipActive rejects is expired, shown in the
     * warning colour. "2020-01-01" fails the pattern, so it shows as non-member, yet the end-date
     * line still prints it.
     */
    private void renderMembership(String endDate) {
        boolean vip = MembershipAuth.isVipActive(endDate, System.currentTimeMillis());
        // The same empty or "null" rule used when the cache is written.
        boolean hasEndDate = !TextUtils.isEmpty(endDate) && !"null".equalsIgnoreCase(endDate.trim());
        boolean expired = hasEndDate && !vip && isMembershipDateExpired(endDate);
        membershipStateView.setText(vip ? R.string.personal_vip : expired ? R.string.personal_membership_expired : R.string.personal_non_vip);
        membershipStateView.setTextColor(ContextCompat.getColor(this, vip ? R.color.success : expired ? R.color.warning : R.color.on_surface_variant));
        membershipEndDateView.setText(hasEndDate
                ? getString(R.string.personal_membership_end_date, endDate)
                : getString(R.string.personal_membership_no_end_date));
        membershipActionView.setVisibility(View.VISIBLE);
        membershipActionView.setText(vip || expired ? R.string.personal_membership_renew : R.string.personal_membership_buy);
    }

    /**
     * Non-lenient parsing rejects fields out of range, such as month 13, instead of rolling them
     * over. Text that cannot be parsed counts as not expired. Parsing uses the device's default
     * time zone, and a time equal to now counts as expired.
     */
    private boolean isMembershipDateExpired(String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            Date parsed = format.parse(endDate.trim());
            return parsed != null && parsed.getTime() <= System.currentTimeMillis();
        } catch (ParseException ignored) {
            return false;
        }
    }

    private String getCachedEndDate() {
        return getSharedPreferences(PAYMENT_PREFS, MODE_PRIVATE).getString(KEY_VIP_END_DATE, "");
    }

    private boolean isLoggedIn() {
        SharedPreferences preferences = getSharedPreferences("loginToken", MODE_PRIVATE);
        return MembershipAuth.isValid(
                preferences.getString("phone", ""),
                preferences.getString("token", ""),
                preferences.getBoolean("tokenEnable", false)
        );
    }

    /**
     * Returns "unknown-device" when ConsentHelper.isAccepted is false or ANDROID_ID is empty, so
     * the request never gets an empty id.
     */
    private String readDeviceId() {
        if (!ConsentHelper.isAccepted(this))
            return "unknown-device";
        String value = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(value) ? "unknown-device" : value;
    }
}
