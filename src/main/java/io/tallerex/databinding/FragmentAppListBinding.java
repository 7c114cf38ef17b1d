/*
 * Binds the fragment_app_list layout: a ConstraintLayout root holding a search field inside its
 * TextInputLayout, an import button, a count text, a progress bar, a SwipeRefreshLayout and a
 * ScrollView with an inner LinearLayout for list rows. The inflate overloads inflate the layout
 * and pass the root to bind, which checks all eight ids in order and builds the immutable holder
 * only when every one is found. If any id is absent, bind throws NullPointerException naming it.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.tallerex.R;

public final class FragmentAppListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnImportApk;

  /**
   * The editable field; tilSearch is the TextInputLayout around it, and both are bound so that
   * hint and error can be set on the wrapper while text is read from this field.
   */
  @NonNull
  public final TextInputEditText etSearch;

  /**
   * Container for list row views, separate from rvAppList, which is declared here as a ScrollView.
   */
  @NonNull
  public final LinearLayout layoutAppList;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Typed as ScrollView, which is the class its lookup in bind is assigned to.
   */
  @NonNull
  public final ScrollView rvAppList;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextInputLayout tilSearch;

  @NonNull
  public final TextView tvAppCount;

  /**
   * Only bind calls this, with every argument already checked non-null.
   */
  private FragmentAppListBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnImportApk, @NonNull TextInputEditText etSearch,
      @NonNull LinearLayout layoutAppList, @NonNull ProgressBar progressBar,
      @NonNull ScrollView rvAppList, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextInputLayout tilSearch, @NonNull TextView tvAppCount) {
    this.rootView = rootView;
    this.btnImportApk = btnImportApk;
    this.etSearch = etSearch;
    this.layoutAppList = layoutAppList;
    this.progressBar = progressBar;
    this.rvAppList = rvAppList;
    this.swipeRefresh = swipeRefresh;
    this.tilSearch = tilSearch;
    this.tvAppCount = tvAppCount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching; fragment code usually prefers the
    // three-argument form with its container so root LayoutParams are kept.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the result is the ConstraintLayout root even when a
    // parent is given.
    View root = inflater.inflate(R.layout.fragment_app_list, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true, or NullPointerException is thrown
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still set to it; if et_search is missing,
    // btn_import_apk has already passed and et_search is the one reported.
    missingId: {
      id = R.id.btn_import_apk;
      MaterialButton btnImportApk = ViewBindings.findChildViewById(rootView, id);
      if (btnImportApk == null) {
        break missingId;
      }

      id = R.id.et_search;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layout_app_list;
      LinearLayout layoutAppList = ViewBindings.findChildViewById(rootView, id);
      if (layoutAppList == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_app_list;
      ScrollView rvAppList = ViewBindings.findChildViewById(rootView, id);
      if (rvAppList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.til_search;
      TextInputLayout tilSearch = ViewBindings.findChildViewById(rootView, id);
      if (tilSearch == null) {
        break missingId;
      }

      id = R.id.tv_app_count;
      TextView tvAppCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAppCount == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentAppListBinding((ConstraintLayout) rootView, btnImportApk, etSearch,
          layoutAppList, progressBar, rvAppList, swipeRefresh, tilSearch, tvAppCount);
    }
    // Resolves the numeric id back to its resource name, such as io.tallerex:id/swipe_refresh, for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
