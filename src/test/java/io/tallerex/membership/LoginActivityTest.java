/*
 * Robolectric tests of LoginActivity's phone and verification-code login against the membership
 * test server. requestCode fills in the phone, taps send and waits until the button shows its
 * countdown and is disabled; the test then reads the issued code from the server and submits it. A
 * correct code finishes the activity with RESULT_OK, returns the phone, and stores phone and token
 * in MembershipAuth's preferences. A wrong code shows the server's message and stores nothing.
 */
package io.tallerex.membership;

import static io.tallerex.membership.MembershipTestSupport.server;
import static io.tallerex.membership.MembershipTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import io.tallerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;
    private EditText phone;
    private EditText code;

    @Before
    public void setUp() {
        server();
        // setup takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = activity.findViewById(R.id.login_phone);
        code = activity.findViewById(R.id.login_verification_code);
    }

    @Test
    public void rightCodeStoresTokenAndReturnsPhone() {
        String number = "13900000001";
        requestCode(number);
        // The server records the code it issued for each number, so the test submits the right
        // one.
        code.setText(server().verificationCode(number));
        activity.findViewById(R.id.login_submit).performClick();
        waitFor(activity::isFinishing);

        // On success the activity finishes with RESULT_OK and the phone extra, and the saved token
        // has to pass MembershipAuth.isValid for this phone together with the enabled flag.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(number, shadowOf(activity).getResultIntent().getStringExtra("phone"));
        SharedPreferences prefs = activity.getSharedPreferences(MembershipAuth.PREFS, Context.MODE_PRIVATE);
        assertEquals(number, prefs.getString(MembershipAuth.KEY_PHONE, ""));
        assertTrue(MembershipAuth.isValid(number, prefs.getString(MembershipAuth.KEY_TOKEN, ""),
                prefs.getBoolean(MembershipAuth.KEY_TOKEN_ENABLED, false)));
    }

    @Test
    public void wrongCodeShowsServerMessage() {
        String number = "13900000002";
        requestCode(number);
        // The server rejects this code, and the toast shows its message text.
        code.setText("1234");
        activity.findViewById(R.id.login_submit).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // After a failure the activity stays open, submit is enabled again and no token is stored.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.login_submit).isEnabled());
        assertEquals("", activity.getSharedPreferences(MembershipAuth.PREFS, Context.MODE_PRIVATE)
                .getString(MembershipAuth.KEY_TOKEN, ""));
    }

    @Test
    public void invalidInputIsRejectedBeforeAnyRequest() {
        // The activity rejects this number itself: the error is set on the field and the send
        // button stays enabled.
        phone.setText("2390000000");
        activity.findViewById(R.id.login_send_code).performClick();
        assertEquals(activity.getString(R.string.login_phone_invalid), String.valueOf(phone.getError()));
        assertTrue(activity.findViewById(R.id.login_send_code).isEnabled());

        // A valid phone with an empty code is also refused in the activity; after the looper idles
        // nothing has finished, and the server never issued a code for this number, so no request
        // went out.
        phone.setText("13900000003");
        code.setText("");
        activity.findViewById(R.id.login_submit).performClick();
        assertEquals(activity.getString(R.string.login_code_required), String.valueOf(code.getError()));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(server().verificationCode("13900000003"));
    }

    private void requestCode(String number) {
        phone.setText(number);
        activity.findViewById(R.id.login_send_code).performClick();
        Button send = activity.findViewById(R.id.login_send_code);
        // The button text ends with the countdown suffix only once the code request has succeeded.
        waitFor(() -> send.getText().toString().endsWith("秒后重发"));
        assertFalse(send.isEnabled());
    }
}
