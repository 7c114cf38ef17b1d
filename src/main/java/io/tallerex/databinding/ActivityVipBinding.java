/*
 * Holds typed references to the views of the activity_vip layout: a toolbar, a content container,
 * several status texts, an amount text, a product RadioGroup, two payment-method buttons and a pay
 * button. Either inflate overload inflates the layout and hands the root to bind; bind also
 * accepts a view inflated elsewhere. bind looks up every required id before calling the private
 * constructor, so any instance it returns has all ten view fields set, and they cannot be
 * reassigned afterwards.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import io.tallerex.R;

public final class ActivityVipBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as LinearLayout, so
   * callers can pass it straight to setContentView or addView.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton membershipAlipay;

  @NonNull
  public final TextView membershipAmount;

  @NonNull
  public final LinearLayout membershipContentRoot;

  @NonNull
  public final TextView membershipLoginStatus;

  @NonNull
  public final Button membershipPay;

  @NonNull
  public final RadioGroup membershipProducts;

  @NonNull
  public final TextView membershipStatus;

  @NonNull
  public final MaterialToolbar membershipToolbar;

  @NonNull
  public final TextView membershipVipStatus;

  @NonNull
  public final MaterialButton membershipWechat;

  /**
   * Private, so bind is the only way to build an instance, and bind only gets here after every
   * lookup returned a non-null view.
   */
  private ActivityVipBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton membershipAlipay, @NonNull TextView membershipAmount,
      @NonNull LinearLayout membershipContentRoot, @NonNull TextView membershipLoginStatus,
      @NonNull Button membershipPay, @NonNull RadioGroup membershipProducts,
      @NonNull TextView membershipStatus, @NonNull MaterialToolbar membershipToolbar,
      @NonNull TextView membershipVipStatus, @NonNull MaterialButton membershipWechat) {
    this.rootView = rootView;
    this.membershipAlipay = membershipAlipay;
    this.membershipAmount = membershipAmount;
    this.membershipContentRoot = membershipContentRoot;
    this.membershipLoginStatus = membershipLoginStatus;
    this.membershipPay = membershipPay;
    this.membershipProducts = membershipProducts;
    this.membershipStatus = membershipStatus;
    this.membershipToolbar = membershipToolbar;
    this.membershipVipStatus = membershipVipStatus;
    this.membershipWechat = membershipWechat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, not the parent given to inflate.
    return rootView;
  }

  @NonNull
  public static ActivityVipBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the layout_* attributes on the layout root are not turned into
    // LayoutParams, and nothing is attached; the caller places getRoot() itself, for example
    // through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching is requested, so parent only supplies
    // LayoutParams for the root and inflate returns the layout root itself rather than parent,
    // which is what bind needs.
    View root = inflater.inflate(R.layout.activity_vip, parent, false);
    if (attachToParent) {
      // Precondition: when attachToParent is true, parent must be non-null, or this line throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id being looked up, so a break leaves it naming the first missing view;
    // lookups run in the order below, so if both membership_pay and membership_wechat are absent,
    // only membership_pay is reported.
    missingId: {
      id = R.id.membership_alipay;
      MaterialButton membershipAlipay = ViewBindings.findChildViewById(rootView, id);
      if (membershipAlipay == null) {
        break missingId;
      }

      id = R.id.membership_amount;
      TextView membershipAmount = ViewBindings.findChildViewById(rootView, id);
      if (membershipAmount == null) {
        break missingId;
      }

      id = R.id.membership_content_root;
      LinearLayout membershipContentRoot = ViewBindings.findChildViewById(rootView, id);
      if (membershipContentRoot == null) {
        break missingId;
      }

      id = R.id.membership_login_status;
      TextView membershipLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (membershipLoginStatus == null) {
        break missingId;
      }

      id = R.id.membership_pay;
      Button membershipPay = ViewBindings.findChildViewById(rootView, id);
      if (membershipPay == null) {
        break missingId;
      }

      id = R.id.membership_products;
      RadioGroup membershipProducts = ViewBindings.findChildViewById(rootView, id);
      if (membershipProducts == null) {
        break missingId;
      }

      id = R.id.membership_status;
      TextView membershipStatus = ViewBindings.findChildViewById(rootView, id);
      if (membershipStatus == null) {
        break missingId;
      }

      id = R.id.membership_toolbar;
      MaterialToolbar membershipToolbar = ViewBindings.findChildViewById(rootView, id);
      if (membershipToolbar == null) {
        break missingId;
      }

      id = R.id.membership_vip_status;
      TextView membershipVipStatus = ViewBindings.findChildViewById(rootView, id);
      if (membershipVipStatus == null) {
        break missingId;
      }

      id = R.id.membership_wechat;
      MaterialButton membershipWechat = ViewBindings.findChildViewById(rootView, id);
      if (membershipWechat == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, for example when a
      // view from another layout is passed in.
      return new ActivityVipBinding((LinearLayout) rootView, membershipAlipay, membershipAmount,
          membershipContentRoot, membershipLoginStatus, membershipPay, membershipProducts,
          membershipStatus, membershipToolbar, membershipVipStatus, membershipWechat);
    }
    // getResourceName returns the full package:type/entry form, so a missing membership_amount
    // yields a message ending in io.tallerex:id/membership_amount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
