/*
 * Collects the views of the dialog_template_edit layout behind one object: two material buttons,
 * an auto-send checkbox, three text inputs, a nested LinearLayout named layoutS3Actions, a type
 * spinner and a content label, all under a LinearLayout root. inflate builds the view tree and
 * delegates to bind, which resolves the nine ids one after another and creates the binding only
 * when every lookup succeeds. A missing view stops binding at once with a NullPointerException
 * that carries the id's resource name, so no partly filled binding is ever returned.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogTemplateEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBrowseS3;

  @NonNull
  public final MaterialButton btnUploadNew;

  @NonNull
  public final CheckBox cbAutoSendOnIdle;

  @NonNull
  public final TextInputEditText etIdleTimeout;

  @NonNull
  public final TextInputEditText etTemplateContent;

  @NonNull
  public final TextInputEditText etTemplateName;

  /**
   * A container inside the root and separate from rootView; both are LinearLayout, but only this
   * one comes from an id lookup.
   */
  @NonNull
  public final LinearLayout layoutS3Actions;

  @NonNull
  public final Spinner spinnerTemplateType;

  @NonNull
  public final TextView tvContentLabel;

  private DialogTemplateEditBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBrowseS3, @NonNull MaterialButton btnUploadNew,
      @NonNull CheckBox cbAutoSendOnIdle, @NonNull TextInputEditText etIdleTimeout,
      @NonNull TextInputEditText etTemplateContent, @NonNull TextInputEditText etTemplateName,
      @NonNull LinearLayout layoutS3Actions, @NonNull Spinner spinnerTemplateType,
      @NonNull TextView tvContentLabel) {
    this.rootView = rootView;
    this.btnBrowseS3 = btnBrowseS3;
    this.btnUploadNew = btnUploadNew;
    this.cbAutoSendOnIdle = cbAutoSendOnIdle;
    this.etIdleTimeout = etIdleTimeout;
    this.etTemplateContent = etTemplateContent;
    this.etTemplateName = etTemplateName;
    this.layoutS3Actions = layoutS3Actions;
    this.spinnerTemplateType = spinnerTemplateType;
    this.tvContentLabel = tvContentLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTemplateEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTemplateEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout params without adding the
    // view yet; addView then attaches it, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_template_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTemplateEditBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The buttons are checked first and tvContentLabel last, so a layout missing both
      // btnUploadNew and tvContentLabel reports btnUploadNew.
      id = R.id.btnBrowseS3;
      MaterialButton btnBrowseS3 = ViewBindings.findChildViewById(rootView, id);
      if (btnBrowseS3 == null) {
        break missingId;
      }

      id = R.id.btnUploadNew;
      MaterialButton btnUploadNew = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadNew == null) {
        break missingId;
      }

      id = R.id.cbAutoSendOnIdle;
      CheckBox cbAutoSendOnIdle = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoSendOnIdle == null) {
        break missingId;
      }

      id = R.id.etIdleTimeout;
      TextInputEditText etIdleTimeout = ViewBindings.findChildViewById(rootView, id);
      if (etIdleTimeout == null) {
        break missingId;
      }

      id = R.id.etTemplateContent;
      TextInputEditText etTemplateContent = ViewBindings.findChildViewById(rootView, id);
      if (etTemplateContent == null) {
        break missingId;
      }

      id = R.id.etTemplateName;
      TextInputEditText etTemplateName = ViewBindings.findChildViewById(rootView, id);
      if (etTemplateName == null) {
        break missingId;
      }

      id = R.id.layoutS3Actions;
      // The nested layout must carry this id itself, and a view of another type under this id
      // would fail the implicit cast to LinearLayout.
      LinearLayout layoutS3Actions = ViewBindings.findChildViewById(rootView, id);
      if (layoutS3Actions == null) {
        break missingId;
      }

      id = R.id.spinnerTemplateType;
      Spinner spinnerTemplateType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTemplateType == null) {
        break missingId;
      }

      id = R.id.tvContentLabel;
      TextView tvContentLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvContentLabel == null) {
        break missingId;
      }

      // This is reached only after all nine views were found; the root cast throws
      // ClassCastException unless the root is a LinearLayout.
      return new DialogTemplateEditBinding((LinearLayout) rootView, btnBrowseS3, btnUploadNew,
          cbAutoSendOnIdle, etIdleTimeout, etTemplateContent, etTemplateName, layoutS3Actions,
          spinnerTemplateType, tvContentLabel);
    }
    // id still holds the last value assigned, the one whose lookup failed, and getResourceName
    // expands it to package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
