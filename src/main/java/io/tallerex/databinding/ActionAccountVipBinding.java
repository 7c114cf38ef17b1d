/*
 * Binds the action_account_vip layout to typed fields: a FrameLayout root that holds an avatar
 * image and a VIP badge text. inflate builds the layout and passes it to bind. bind looks up each
 * child by id and throws a NullPointerException naming the first id it cannot find.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class ActionAccountVipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView actionAccountAvatar;

  @NonNull
  public final TextView actionAccountVipBadge;

  private ActionAccountVipBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView actionAccountAvatar, @NonNull TextView actionAccountVipBadge) {
    this.rootView = rootView;
    this.actionAccountAvatar = actionAccountAvatar;
    this.actionAccountVipBadge = actionAccountVipBadge;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionAccountVipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionAccountVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the parent only supplies layout parameters. The view is then
    // added by hand when asked. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.action_account_vip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionAccountVipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup that fails breaks out of this block with id still holding the failing id. The
    // code after the block turns that id into its resource name for the exception message.
    missingId: {
      id = R.id.action_account_avatar;
      ImageView actionAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (actionAccountAvatar == null) {
        break missingId;
      }

      id = R.id.action_account_vip_badge;
      TextView actionAccountVipBadge = ViewBindings.findChildViewById(rootView, id);
      if (actionAccountVipBadge == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a FrameLayout, or it throws ClassCastException.
      return new ActionAccountVipBinding((FrameLayout) rootView, actionAccountAvatar,
          actionAccountVipBadge);
    }
    // Reached only through a break, so id is the first required view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
