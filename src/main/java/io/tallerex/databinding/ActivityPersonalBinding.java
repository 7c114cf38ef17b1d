/*
 * Binds the activity_personal layout to typed fields for an account screen. These are an avatar,
 * the phone number, login state, membership state, end date and action, login and logout buttons,
 * a toolbar and an inner content container. inflate creates the view tree and calls bind. bind
 * looks up all ten views by id in a fixed order and throws a NullPointerException naming the first
 * one it cannot find.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.tallerex.R;

public final class ActivityPersonalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView personalAvatar;

  /**
   * A separate container found by id, not the root view itself.
   */
  @NonNull
  public final LinearLayout personalContentRoot;

  /**
   * Both the login and logout buttons are required in the layout. Nothing here decides which one
   * is shown.
   */
  @NonNull
  public final Button personalLogin;

  @NonNull
  public final TextView personalLoginState;

  @NonNull
  public final Button personalLogout;

  /**
   * Declared as a TextView, so a clickable membership entry is still bound as text.
   */
  @NonNull
  public final TextView personalMembershipAction;

  @NonNull
  public final TextView personalMembershipEndDate;

  @NonNull
  public final TextView personalMembershipState;

  @NonNull
  public final TextView personalPhone;

  @NonNull
  public final MaterialToolbar personalToolbar;

  private ActivityPersonalBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView personalAvatar, @NonNull LinearLayout personalContentRoot,
      @NonNull Button personalLogin, @NonNull TextView personalLoginState,
      @NonNull Button personalLogout, @NonNull TextView personalMembershipAction,
      @NonNull TextView personalMembershipEndDate, @NonNull TextView personalMembershipState,
      @NonNull TextView personalPhone, @NonNull MaterialToolbar personalToolbar) {
    this.rootView = rootView;
    this.personalAvatar = personalAvatar;
    this.personalContentRoot = personalContentRoot;
    this.personalLogin = personalLogin;
    this.personalLoginState = personalLoginState;
    this.personalLogout = personalLogout;
    this.personalMembershipAction = personalMembershipAction;
    this.personalMembershipEndDate = personalMembershipEndDate;
    this.personalMembershipState = personalMembershipState;
    this.personalPhone = personalPhone;
    this.personalToolbar = personalToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPersonalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPersonalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only supplies layout parameters. With
    // attachToParent true, the view is added explicitly and parent must not be null.
    View root = inflater.inflate(R.layout.activity_personal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPersonalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out with id holding that view's id. The order is alphabetical by
    // field, so with both personal_avatar and personal_toolbar missing, the avatar is reported.
    missingId: {
      id = R.id.personal_avatar;
      ImageView personalAvatar = ViewBindings.findChildViewById(rootView, id);
      if (personalAvatar == null) {
        break missingId;
      }

      id = R.id.personal_content_root;
      LinearLayout personalContentRoot = ViewBindings.findChildViewById(rootView, id);
      if (personalContentRoot == null) {
        break missingId;
      }

      id = R.id.personal_login;
      Button personalLogin = ViewBindings.findChildViewById(rootView, id);
      if (personalLogin == null) {
        break missingId;
      }

      id = R.id.personal_login_state;
      TextView personalLoginState = ViewBindings.findChildViewById(rootView, id);
      if (personalLoginState == null) {
        break missingId;
      }

      id = R.id.personal_logout;
      Button personalLogout = ViewBindings.findChildViewById(rootView, id);
      if (personalLogout == null) {
        break missingId;
      }

      id = R.id.personal_membership_action;
      TextView personalMembershipAction = ViewBindings.findChildViewById(rootView, id);
      if (personalMembershipAction == null) {
        break missingId;
      }

      // The end date and membership state are separate text views, so the layout must define both
      // ids.
      id = R.id.personal_membership_end_date;
      TextView personalMembershipEndDate = ViewBindings.findChildViewById(rootView, id);
      if (personalMembershipEndDate == null) {
        break missingId;
      }

      id = R.id.personal_membership_state;
      TextView personalMembershipState = ViewBindings.findChildViewById(rootView, id);
      if (personalMembershipState == null) {
        break missingId;
      }

      id = R.id.personal_phone;
      TextView personalPhone = ViewBindings.findChildViewById(rootView, id);
      if (personalPhone == null) {
        break missingId;
      }

      // Must be a Material toolbar. Another widget type under this id throws ClassCastException
      // rather than the missing-view error.
      id = R.id.personal_toolbar;
      MaterialToolbar personalToolbar = ViewBindings.findChildViewById(rootView, id);
      if (personalToolbar == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed. The root itself must be a LinearLayout for the
      // cast.
      return new ActivityPersonalBinding((LinearLayout) rootView, personalAvatar,
          personalContentRoot, personalLogin, personalLoginState, personalLogout,
          personalMembershipAction, personalMembershipEndDate, personalMembershipState,
          personalPhone, personalToolbar);
    }
    // Converts the numeric id left by the failing lookup into its resource name, so the message
    // names the view, for example the personal_phone entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
