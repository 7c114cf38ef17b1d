/*
 * Binds the activity_about layout to typed fields. These are a LinearLayout root, a toolbar, an
 * app icon, a version text, privacy-policy and user-agreement links, and rows for update check,
 * feedback and usage guide. inflate creates the view tree and hands it to bind. bind checks each
 * required id in a fixed order and throws a NullPointerException with the resource name of the
 * first one missing.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.tallerex.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutCheckUpdate;

  /**
   * Refers to the same object as rootView, not a separate child.
   */
  @NonNull
  public final LinearLayout aboutContentRoot;

  @NonNull
  public final LinearLayout aboutFeedback;

  @NonNull
  public final ImageView aboutIcon;

  @NonNull
  public final TextView aboutPrivacyPolicy;

  @NonNull
  public final MaterialToolbar aboutToolbar;

  @NonNull
  public final LinearLayout aboutUsageGuide;

  @NonNull
  public final TextView aboutUserAgreement;

  @NonNull
  public final TextView aboutVersion;

  private ActivityAboutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutCheckUpdate, @NonNull LinearLayout aboutContentRoot,
      @NonNull LinearLayout aboutFeedback, @NonNull ImageView aboutIcon,
      @NonNull TextView aboutPrivacyPolicy, @NonNull MaterialToolbar aboutToolbar,
      @NonNull LinearLayout aboutUsageGuide, @NonNull TextView aboutUserAgreement,
      @NonNull TextView aboutVersion) {
    this.rootView = rootView;
    this.aboutCheckUpdate = aboutCheckUpdate;
    this.aboutContentRoot = aboutContentRoot;
    this.aboutFeedback = aboutFeedback;
    this.aboutIcon = aboutIcon;
    this.aboutPrivacyPolicy = aboutPrivacyPolicy;
    this.aboutToolbar = aboutToolbar;
    this.aboutUsageGuide = aboutUsageGuide;
    this.aboutUserAgreement = aboutUserAgreement;
    this.aboutVersion = aboutVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the parent only provides layout parameters. When attachToParent is
    // true the view is added explicitly, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every missing view exits this block with id set to that view's id. With several missing, the
    // one checked first here is reported, for example about_check_update before about_version.
    missingId: {
      id = R.id.about_check_update;
      LinearLayout aboutCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (aboutCheckUpdate == null) {
        break missingId;
      }

      // The content root is the root view itself, taken by cast without a lookup, so this step
      // cannot fail on a missing id.
      LinearLayout aboutContentRoot = (LinearLayout) rootView;

      id = R.id.about_feedback;
      LinearLayout aboutFeedback = ViewBindings.findChildViewById(rootView, id);
      if (aboutFeedback == null) {
        break missingId;
      }

      id = R.id.about_icon;
      ImageView aboutIcon = ViewBindings.findChildViewById(rootView, id);
      if (aboutIcon == null) {
        break missingId;
      }

      id = R.id.about_privacy_policy;
      TextView aboutPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (aboutPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.about_toolbar;
      // The toolbar is looked up as a Material toolbar. A view of another type under this id would
      // fail the assignment with ClassCastException rather than the missing-view error.
      MaterialToolbar aboutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (aboutToolbar == null) {
        break missingId;
      }

      id = R.id.about_usage_guide;
      LinearLayout aboutUsageGuide = ViewBindings.findChildViewById(rootView, id);
      if (aboutUsageGuide == null) {
        break missingId;
      }

      id = R.id.about_user_agreement;
      TextView aboutUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (aboutUserAgreement == null) {
        break missingId;
      }

      id = R.id.about_version;
      TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (aboutVersion == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field. It also fills aboutContentRoot, so
      // both fields hold the same view.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutCheckUpdate, aboutContentRoot,
          aboutFeedback, aboutIcon, aboutPrivacyPolicy, aboutToolbar, aboutUsageGuide,
          aboutUserAgreement, aboutVersion);
    }
    // Converts the failing numeric id into its resource name for a readable error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
