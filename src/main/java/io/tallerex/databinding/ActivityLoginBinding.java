/*
 * Binds the activity_login layout to typed fields. These are a toolbar, phone and
 * verification-code inputs, send-code and submit buttons, a status text and an inner content
 * container. inflate builds the view tree and calls bind. bind looks up each of the seven views by
 * id and stops with a NullPointerException naming the first one that is missing.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import io.tallerex.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Unlike the about screen, this is a separate container found by id, not the root view itself.
   */
  @NonNull
  public final LinearLayout loginContentRoot;

  /**
   * Material text input used for the phone number.
   */
  @NonNull
  public final TextInputEditText loginPhone;

  @NonNull
  public final Button loginSendCode;

  @NonNull
  public final TextView loginStatus;

  @NonNull
  public final Button loginSubmit;

  @NonNull
  public final MaterialToolbar loginToolbar;

  /**
   * Material text input used for the verification code.
   */
  @NonNull
  public final TextInputEditText loginVerificationCode;

  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout loginContentRoot, @NonNull TextInputEditText loginPhone,
      @NonNull Button loginSendCode, @NonNull TextView loginStatus, @NonNull Button loginSubmit,
      @NonNull MaterialToolbar loginToolbar, @NonNull TextInputEditText loginVerificationCode) {
    this.rootView = rootView;
    this.loginContentRoot = loginContentRoot;
    this.loginPhone = loginPhone;
    this.loginSendCode = loginSendCode;
    this.loginStatus = loginStatus;
    this.loginSubmit = loginSubmit;
    this.loginToolbar = loginToolbar;
    this.loginVerificationCode = loginVerificationCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added manually when attachToParent is true. That path needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id left at the missing view's id. The checks run in
    // alphabetical field order, so login_content_root is reported before later ids when several
    // are missing.
    missingId: {
      id = R.id.login_content_root;
      LinearLayout loginContentRoot = ViewBindings.findChildViewById(rootView, id);
      if (loginContentRoot == null) {
        break missingId;
      }

      id = R.id.login_phone;
      TextInputEditText loginPhone = ViewBindings.findChildViewById(rootView, id);
      if (loginPhone == null) {
        break missingId;
      }

      id = R.id.login_send_code;
      Button loginSendCode = ViewBindings.findChildViewById(rootView, id);
      if (loginSendCode == null) {
        break missingId;
      }

      id = R.id.login_status;
      TextView loginStatus = ViewBindings.findChildViewById(rootView, id);
      if (loginStatus == null) {
        break missingId;
      }

      id = R.id.login_submit;
      Button loginSubmit = ViewBindings.findChildViewById(rootView, id);
      if (loginSubmit == null) {
        break missingId;
      }

      // The toolbar must be a Material toolbar. A different widget under this id throws
      // ClassCastException instead of the missing-view error.
      id = R.id.login_toolbar;
      MaterialToolbar loginToolbar = ViewBindings.findChildViewById(rootView, id);
      if (loginToolbar == null) {
        break missingId;
      }

      id = R.id.login_verification_code;
      TextInputEditText loginVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (loginVerificationCode == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed. The root must be a LinearLayout for the cast.
      return new ActivityLoginBinding((LinearLayout) rootView, loginContentRoot, loginPhone,
          loginSendCode, loginStatus, loginSubmit, loginToolbar, loginVerificationCode);
    }
    // Turns the numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
