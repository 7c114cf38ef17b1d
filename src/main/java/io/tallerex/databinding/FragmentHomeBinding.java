/*
 * Binds the fragment_home layout: a NestedScrollView root holding four CardViews, a row container,
 * an empty-state layout and six TextViews for titles and counters. The inflate overloads inflate
 * the layout and pass its root to bind, which looks up twelve ids in a fixed order and constructs
 * the holder only when every one resolves. A missing id ends in NullPointerException naming the
 * first absent view, and a root of another type ends in ClassCastException. Filling the texts and
 * choosing between rvClones and layoutEmpty is left to callers.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView so getRoot can be returned from a fragment's onCreateView without a
   * cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Bound as CardView so callers can change its visibility as a whole card instead of reaching
   * into its children.
   */
  @NonNull
  public final CardView cardCompatibilityNotice;

  @NonNull
  public final CardView cardRunning;

  @NonNull
  public final CardView cardStorage;

  @NonNull
  public final CardView cardTotal;

  @NonNull
  public final LinearLayout layoutEmpty;

  /**
   * Typed as LinearLayout in this layout, unlike the ScrollView field of the same name in
   * FragmentCloneManageBinding; code written for one binding cannot reuse the other's type here.
   */
  @NonNull
  public final LinearLayout rvClones;

  @NonNull
  public final TextView tvDashboardTitle;

  @NonNull
  public final TextView tvRunningClones;

  @NonNull
  public final TextView tvSectionTitle;

  @NonNull
  public final TextView tvStorageUsed;

  @NonNull
  public final TextView tvTotalClones;

  @NonNull
  public final TextView tvTrialDays;

  /**
   * Private, so all twelve view fields are set only by bind, after each was found.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView,
      @NonNull CardView cardCompatibilityNotice, @NonNull CardView cardRunning,
      @NonNull CardView cardStorage, @NonNull CardView cardTotal,
      @NonNull LinearLayout layoutEmpty, @NonNull LinearLayout rvClones,
      @NonNull TextView tvDashboardTitle, @NonNull TextView tvRunningClones,
      @NonNull TextView tvSectionTitle, @NonNull TextView tvStorageUsed,
      @NonNull TextView tvTotalClones, @NonNull TextView tvTrialDays) {
    this.rootView = rootView;
    this.cardCompatibilityNotice = cardCompatibilityNotice;
    this.cardRunning = cardRunning;
    this.cardStorage = cardStorage;
    this.cardTotal = cardTotal;
    this.layoutEmpty = layoutEmpty;
    this.rvClones = rvClones;
    this.tvDashboardTitle = tvDashboardTitle;
    this.tvRunningClones = tvRunningClones;
    this.tvSectionTitle = tvSectionTitle;
    this.tvStorageUsed = tvStorageUsed;
    this.tvTotalClones = tvTotalClones;
    this.tvTrialDays = tvTrialDays;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so root layout_* attributes are not turned into LayoutParams and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the NestedScrollView root that bind casts, whether
    // or not attaching was requested.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The twelve lookups stop at the first null and leave id on it; if card_storage and
    // tv_trial_days are both absent, only card_storage is reported because it is checked third.
    missingId: {
      id = R.id.card_compatibility_notice;
      CardView cardCompatibilityNotice = ViewBindings.findChildViewById(rootView, id);
      if (cardCompatibilityNotice == null) {
        break missingId;
      }

      id = R.id.card_running;
      CardView cardRunning = ViewBindings.findChildViewById(rootView, id);
      if (cardRunning == null) {
        break missingId;
      }

      id = R.id.card_storage;
      CardView cardStorage = ViewBindings.findChildViewById(rootView, id);
      if (cardStorage == null) {
        break missingId;
      }

      id = R.id.card_total;
      CardView cardTotal = ViewBindings.findChildViewById(rootView, id);
      if (cardTotal == null) {
        break missingId;
      }

      // layout_empty and rv_clones are ids shared with fragment_clone_manage, but each binding
      // searches only the root it was given, so the two layouts do not interfere.
      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rv_clones;
      LinearLayout rvClones = ViewBindings.findChildViewById(rootView, id);
      if (rvClones == null) {
        break missingId;
      }

      id = R.id.tv_dashboard_title;
      TextView tvDashboardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDashboardTitle == null) {
        break missingId;
      }

      id = R.id.tv_running_clones;
      TextView tvRunningClones = ViewBindings.findChildViewById(rootView, id);
      if (tvRunningClones == null) {
        break missingId;
      }

      id = R.id.tv_section_title;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      id = R.id.tv_storage_used;
      TextView tvStorageUsed = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageUsed == null) {
        break missingId;
      }

      id = R.id.tv_total_clones;
      TextView tvTotalClones = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalClones == null) {
        break missingId;
      }

      id = R.id.tv_trial_days;
      TextView tvTrialDays = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialDays == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a NestedScrollView.
      return new FragmentHomeBinding((NestedScrollView) rootView, cardCompatibilityNotice,
          cardRunning, cardStorage, cardTotal, layoutEmpty, rvClones, tvDashboardTitle,
          tvRunningClones, tvSectionTitle, tvStorageUsed, tvTotalClones, tvTrialDays);
    }
    // getResourceName gives the package:type/entry form, so a missing tv_total_clones produces a
    // message ending in io.tallerex:id/tv_total_clones.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
