/*
 * Binds the fragment_clone_manage layout: a ConstraintLayout root with a count text, a ScrollView
 * holding a LinearLayout for list rows, and a separate empty-state LinearLayout. The inflate
 * overloads inflate the layout and pass the root to bind, which resolves all four ids before
 * building the holder. Which of the list and the empty state is shown is left to callers.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class FragmentCloneManageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Row container inside the scrolling area; layoutEmpty is a sibling view, so both can be toggled
   * independently.
   */
  @NonNull
  public final LinearLayout layoutCloneList;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final ScrollView rvClones;

  @NonNull
  public final TextView tvCloneCount;

  /**
   * Private, reached only after bind found all four views.
   */
  private FragmentCloneManageBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout layoutCloneList, @NonNull LinearLayout layoutEmpty,
      @NonNull ScrollView rvClones, @NonNull TextView tvCloneCount) {
    this.rootView = rootView;
    this.layoutCloneList = layoutCloneList;
    this.layoutEmpty = layoutEmpty;
    this.rvClones = rvClones;
    this.tvCloneCount = tvCloneCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCloneManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCloneManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the ConstraintLayout root rather than parent.
    View root = inflater.inflate(R.layout.fragment_clone_manage, parent, false);
    if (attachToParent) {
      // If attachToParent is true with a null parent, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCloneManageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out leaves id on the first view that was not found, checked in this order:
    // layout_clone_list, layout_empty, rv_clones, tv_clone_count.
    missingId: {
      id = R.id.layout_clone_list;
      LinearLayout layoutCloneList = ViewBindings.findChildViewById(rootView, id);
      if (layoutCloneList == null) {
        break missingId;
      }

      id = R.id.layout_empty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rv_clones;
      ScrollView rvClones = ViewBindings.findChildViewById(rootView, id);
      if (rvClones == null) {
        break missingId;
      }

      id = R.id.tv_clone_count;
      TextView tvCloneCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneCount == null) {
        break missingId;
      }

      // ClassCastException here if the root is not a ConstraintLayout.
      return new FragmentCloneManageBinding((ConstraintLayout) rootView, layoutCloneList,
          layoutEmpty, rvClones, tvCloneCount);
    }
    // The message carries the resource name, for example io.tallerex:id/tv_clone_count when that
    // view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
