/*
 * Binds the card view of one clone list item to its eight children: an icon, a LinearLayout of
 * action controls and six text views. Both inflate overloads lead into bind. bind resolves the
 * children in a fixed order and stops at the first one it cannot find, throwing with that view's
 * resource name. Otherwise every field it fills is non-null.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class ItemCloneAppBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot as a CardView, matching the cast done in bind.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivCloneIcon;

  @NonNull
  public final LinearLayout llActions;

  @NonNull
  public final TextView tvCloneLaunchCount;

  @NonNull
  public final TextView tvCloneName;

  @NonNull
  public final TextView tvCloneOriginal;

  @NonNull
  public final TextView tvCloneTime;

  @NonNull
  public final TextView tvDeleteBtn;

  @NonNull
  public final TextView tvLaunchBtn;

  private ItemCloneAppBinding(@NonNull CardView rootView, @NonNull ImageView ivCloneIcon,
      @NonNull LinearLayout llActions, @NonNull TextView tvCloneLaunchCount,
      @NonNull TextView tvCloneName, @NonNull TextView tvCloneOriginal,
      @NonNull TextView tvCloneTime, @NonNull TextView tvDeleteBtn,
      @NonNull TextView tvLaunchBtn) {
    this.rootView = rootView;
    this.ivCloneIcon = ivCloneIcon;
    this.llActions = llActions;
    this.tvCloneLaunchCount = tvCloneLaunchCount;
    this.tvCloneName = tvCloneName;
    this.tvCloneOriginal = tvCloneOriginal;
    this.tvCloneTime = tvCloneTime;
    this.tvDeleteBtn = tvDeleteBtn;
    this.tvLaunchBtn = tvLaunchBtn;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCloneAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached item view. The caller adds it to a container later, for example through
    // a list adapter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCloneAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the item root rather than the parent.
    // The optional attach step follows separately.
    View root = inflater.inflate(R.layout.item_clone_app, parent, false);
    // A true attachToParent with a null parent fails in addView with NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCloneAppBinding bind(@NonNull View rootView) {
    // id tracks the resource ID being looked up, so the code after the labeled block knows which
    // lookup failed.
    int id;
    missingId: {
      id = R.id.iv_clone_icon;
      ImageView ivCloneIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCloneIcon == null) {
        break missingId;
      }

      id = R.id.ll_actions;
      // findChildViewById is generic, so the declared type decides the cast. A view of a different
      // class carrying this ID fails with ClassCastException at this assignment rather than
      // returning null.
      LinearLayout llActions = ViewBindings.findChildViewById(rootView, id);
      if (llActions == null) {
        break missingId;
      }

      id = R.id.tv_clone_launch_count;
      TextView tvCloneLaunchCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneLaunchCount == null) {
        break missingId;
      }

      id = R.id.tv_clone_name;
      TextView tvCloneName = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneName == null) {
        break missingId;
      }

      id = R.id.tv_clone_original;
      TextView tvCloneOriginal = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneOriginal == null) {
        break missingId;
      }

      id = R.id.tv_clone_time;
      TextView tvCloneTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneTime == null) {
        break missingId;
      }

      id = R.id.tv_delete_btn;
      TextView tvDeleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvDeleteBtn == null) {
        break missingId;
      }

      id = R.id.tv_launch_btn;
      TextView tvLaunchBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvLaunchBtn == null) {
        break missingId;
      }

      // Only reached when all eight children were found. A layout root that is not a CardView
      // makes the cast throw ClassCastException.
      return new ItemCloneAppBinding((CardView) rootView, ivCloneIcon, llActions,
          tvCloneLaunchCount, tvCloneName, tvCloneOriginal, tvCloneTime, tvDeleteBtn, tvLaunchBtn);
    }
    // Converts the failing ID into its resource name, such as package:id/tv_launch_btn, for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
