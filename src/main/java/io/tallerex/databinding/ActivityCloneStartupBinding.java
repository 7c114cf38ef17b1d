/*
 * Binds the activity_clone_startup layout, whose only bound view is its FrameLayout root. That
 * root is exposed both through getRoot and as cloneStartupRoot. bind does no child lookups.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.tallerex.R;

public final class ActivityCloneStartupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout cloneStartupRoot;

  private ActivityCloneStartupBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout cloneStartupRoot) {
    this.rootView = rootView;
    this.cloneStartupRoot = cloneStartupRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCloneStartupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloneStartupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_clone_startup, parent, false);
    // Adding to the parent only happens when asked, and then parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCloneStartupBinding bind(@NonNull View rootView) {
    // With no child lookup to fail, this explicit check makes a null root fail at once with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Needs the layout's root to be a FrameLayout, or the cast throws.
    FrameLayout cloneStartupRoot = (FrameLayout) rootView;

    return new ActivityCloneStartupBinding((FrameLayout) rootView, cloneStartupRoot);
  }
}
