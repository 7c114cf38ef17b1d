/*
 * Binds the dialog_feedback layout: a ScrollView root holding a RadioGroup of five feedback
 * choices and an EditText for free text. inflate inflates the layout and passes its root to bind,
 * which looks up all seven ids in a fixed order and returns the holder only if every one is
 * present. Reading the chosen option is left to callers, for example by comparing feedbackOptions'
 * checked id with the ids of the five RadioButton fields.
 */
package io.tallerex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.tallerex.R;

public final class DialogFeedbackBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so getRoot can be handed to a dialog builder's setView without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RadioButton feedbackCannotRecord;

  @NonNull
  public final EditText feedbackDetail;

  /**
   * Group that holds the five RadioButton fields below; each button is also exposed on its own so
   * callers can set or test it directly.
   */
  @NonNull
  public final RadioGroup feedbackOptions;

  @NonNull
  public final RadioButton feedbackOther;

  @NonNull
  public final RadioButton feedbackPositive;

  @NonNull
  public final RadioButton feedbackSlow;

  @NonNull
  public final RadioButton feedbackUnknown;

  /**
   * Private constructor reached only from bind, after all seven lookups succeeded.
   */
  private DialogFeedbackBinding(@NonNull ScrollView rootView,
      @NonNull RadioButton feedbackCannotRecord, @NonNull EditText feedbackDetail,
      @NonNull RadioGroup feedbackOptions, @NonNull RadioButton feedbackOther,
      @NonNull RadioButton feedbackPositive, @NonNull RadioButton feedbackSlow,
      @NonNull RadioButton feedbackUnknown) {
    this.rootView = rootView;
    this.feedbackCannotRecord = feedbackCannotRecord;
    this.feedbackDetail = feedbackDetail;
    this.feedbackOptions = feedbackOptions;
    this.feedbackOther = feedbackOther;
    this.feedbackPositive = feedbackPositive;
    this.feedbackSlow = feedbackSlow;
    this.feedbackUnknown = feedbackUnknown;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attaching, which suits a dialog body whose container is supplied later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the ScrollView root, which bind needs, rather
    // than parent.
    View root = inflater.inflate(R.layout.dialog_feedback, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run top to bottom and stop at the first null; id then still holds that view's id,
    // for the message built after the block.
    missingId: {
      id = R.id.feedback_cannot_record;
      RadioButton feedbackCannotRecord = ViewBindings.findChildViewById(rootView, id);
      if (feedbackCannotRecord == null) {
        break missingId;
      }

      id = R.id.feedback_detail;
      EditText feedbackDetail = ViewBindings.findChildViewById(rootView, id);
      if (feedbackDetail == null) {
        break missingId;
      }

      id = R.id.feedback_options;
      RadioGroup feedbackOptions = ViewBindings.findChildViewById(rootView, id);
      if (feedbackOptions == null) {
        break missingId;
      }

      id = R.id.feedback_other;
      RadioButton feedbackOther = ViewBindings.findChildViewById(rootView, id);
      if (feedbackOther == null) {
        break missingId;
      }

      id = R.id.feedback_positive;
      RadioButton feedbackPositive = ViewBindings.findChildViewById(rootView, id);
      if (feedbackPositive == null) {
        break missingId;
      }

      id = R.id.feedback_slow;
      RadioButton feedbackSlow = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSlow == null) {
        break missingId;
      }

      id = R.id.feedback_unknown;
      RadioButton feedbackUnknown = ViewBindings.findChildViewById(rootView, id);
      if (feedbackUnknown == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ScrollView.
      return new DialogFeedbackBinding((ScrollView) rootView, feedbackCannotRecord, feedbackDetail,
          feedbackOptions, feedbackOther, feedbackPositive, feedbackSlow, feedbackUnknown);
    }
    // For a missing feedback_detail the message ends in io.tallerex:id/feedback_detail, read back
    // from the resources of the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
