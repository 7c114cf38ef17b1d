/*
 * Holds typed references to the card view of one app-info list item and to its seven children, an
 * icon and six text views. Both inflate overloads end in bind. bind looks up every child by ID and
 * either returns a binding whose fields are all non-null or throws an exception naming the first
 * view it could not find.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class ItemAppInfoBinding implements ViewBinding {
  /**
   * The root is private and reached only through getRoot, which returns it typed as CardView so
   * callers need no cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivAppIcon;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvCloneBtn;

  @NonNull
  public final TextView tvClonedTag;

  @NonNull
  public final TextView tvFlutterTag;

  @NonNull
  public final TextView tvPackageName;

  @NonNull
  public final TextView tvSystemTag;

  private ItemAppInfoBinding(@NonNull CardView rootView, @NonNull ImageView ivAppIcon,
      @NonNull TextView tvAppName, @NonNull TextView tvCloneBtn, @NonNull TextView tvClonedTag,
      @NonNull TextView tvFlutterTag, @NonNull TextView tvPackageName,
      @NonNull TextView tvSystemTag) {
    this.rootView = rootView;
    this.ivAppIcon = ivAppIcon;
    this.tvAppName = tvAppName;
    this.tvCloneBtn = tvCloneBtn;
    this.tvClonedTag = tvClonedTag;
    this.tvFlutterTag = tvFlutterTag;
    this.tvPackageName = tvPackageName;
    this.tvSystemTag = tvSystemTag;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the root's layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below, so the returned view is
    // the item root itself rather than the parent, which is what bind needs. Passing parent still
    // lets the root's layout params be built from it.
    View root = inflater.inflate(R.layout.item_app_info, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppInfoBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break out of missingId it still holds the ID of the
    // first view that was not found.
    int id;
    missingId: {
      id = R.id.iv_app_icon;
      // findChildViewById searches the descendants of rootView. A null result breaks out of the
      // labeled block and skips every later lookup.
      ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAppIcon == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_clone_btn;
      TextView tvCloneBtn = ViewBindings.findChildViewById(rootView, id);
      if (tvCloneBtn == null) {
        break missingId;
      }

      id = R.id.tv_cloned_tag;
      TextView tvClonedTag = ViewBindings.findChildViewById(rootView, id);
      if (tvClonedTag == null) {
        break missingId;
      }

      id = R.id.tv_flutter_tag;
      TextView tvFlutterTag = ViewBindings.findChildViewById(rootView, id);
      if (tvFlutterTag == null) {
        break missingId;
      }

      id = R.id.tv_package_name;
      TextView tvPackageName = ViewBindings.findChildViewById(rootView, id);
      if (tvPackageName == null) {
        break missingId;
      }

      id = R.id.tv_system_tag;
      TextView tvSystemTag = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemTag == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast throws ClassCastException if the
      // layout root is not a CardView.
      return new ItemAppInfoBinding((CardView) rootView, ivAppIcon, tvAppName, tvCloneBtn,
          tvClonedTag, tvFlutterTag, tvPackageName, tvSystemTag);
    }
    // getResourceName turns the numeric ID into its full resource name, of the form
    // package:id/tv_system_tag, so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
