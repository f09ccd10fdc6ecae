/*
 * Holds typed references to the views of the activity_template layout, whose root is a
 * LinearLayout: three buttons, three text input fields, a template list, a type spinner, a lock
 * switch and its status label. inflate creates the tree and delegates to bind, which resolves each
 * of those ten ids below the root in a fixed order and builds the binding only when all of them
 * are present. Callers reach the whole tree through getRoot and single widgets through the public
 * final fields, which never change after construction.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityTemplateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddTemplate;

  @NonNull
  public final Button btnSaveSettings;

  @NonNull
  public final Button btnTestTemplate;

  @NonNull
  public final TextInputEditText etDefaultSleepImage;

  @NonNull
  public final TextInputEditText etIdleTimeout;

  @NonNull
  public final TextInputEditText etRentalName;

  @NonNull
  public final RecyclerView recyclerViewTemplates;

  @NonNull
  public final Spinner spinnerDefaultTemplateType;

  @NonNull
  public final Switch switchDeviceLock;

  @NonNull
  public final TextView tvSwitchStatus;

  private ActivityTemplateBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddTemplate,
      @NonNull Button btnSaveSettings, @NonNull Button btnTestTemplate,
      @NonNull TextInputEditText etDefaultSleepImage, @NonNull TextInputEditText etIdleTimeout,
      @NonNull TextInputEditText etRentalName, @NonNull RecyclerView recyclerViewTemplates,
      @NonNull Spinner spinnerDefaultTemplateType, @NonNull Switch switchDeviceLock,
      @NonNull TextView tvSwitchStatus) {
    this.rootView = rootView;
    this.btnAddTemplate = btnAddTemplate;
    this.btnSaveSettings = btnSaveSettings;
    this.btnTestTemplate = btnTestTemplate;
    this.etDefaultSleepImage = etDefaultSleepImage;
    this.etIdleTimeout = etIdleTimeout;
    this.etRentalName = etRentalName;
    this.recyclerViewTemplates = recyclerViewTemplates;
    this.spinnerDefaultTemplateType = spinnerDefaultTemplateType;
    this.switchDeviceLock = switchDeviceLock;
    this.tvSwitchStatus = tvSwitchStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params; false defers attaching to addView,
    // so bind always receives the freshly inflated root.
    View root = inflater.inflate(R.layout.activity_template, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, so the reported id is the earliest missing one: if both
    // btnSaveSettings and tvSwitchStatus are absent, the message names btnSaveSettings and the
    // later ids are never checked.
    missingId: {
      id = R.id.btnAddTemplate;
      // findChildViewById searches below rootView, and null means the layout has no view with this
      // id; a view of another type under this id would fail the implicit cast to Button.
      Button btnAddTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTemplate == null) {
        break missingId;
      }

      id = R.id.btnSaveSettings;
      Button btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnTestTemplate;
      Button btnTestTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnTestTemplate == null) {
        break missingId;
      }

      id = R.id.etDefaultSleepImage;
      TextInputEditText etDefaultSleepImage = ViewBindings.findChildViewById(rootView, id);
      if (etDefaultSleepImage == null) {
        break missingId;
      }

      id = R.id.etIdleTimeout;
      TextInputEditText etIdleTimeout = ViewBindings.findChildViewById(rootView, id);
      if (etIdleTimeout == null) {
        break missingId;
      }

      id = R.id.etRentalName;
      TextInputEditText etRentalName = ViewBindings.findChildViewById(rootView, id);
      if (etRentalName == null) {
        break missingId;
      }

      id = R.id.recyclerViewTemplates;
      RecyclerView recyclerViewTemplates = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewTemplates == null) {
        break missingId;
      }

      id = R.id.spinnerDefaultTemplateType;
      Spinner spinnerDefaultTemplateType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerDefaultTemplateType == null) {
        break missingId;
      }

      id = R.id.switchDeviceLock;
      Switch switchDeviceLock = ViewBindings.findChildViewById(rootView, id);
      if (switchDeviceLock == null) {
        break missingId;
      }

      id = R.id.tvSwitchStatus;
      TextView tvSwitchStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSwitchStatus == null) {
        break missingId;
      }

      // This is reached only when all ten lookups succeeded; the root is cast to LinearLayout, so
      // binding a root of a different type throws ClassCastException.
      return new ActivityTemplateBinding((LinearLayout) rootView, btnAddTemplate, btnSaveSettings,
          btnTestTemplate, etDefaultSleepImage, etIdleTimeout, etRentalName, recyclerViewTemplates,
          spinnerDefaultTemplateType, switchDeviceLock, tvSwitchStatus);
    }
    // id still holds the value set just before the failing lookup, and getResourceName turns that
    // number into its full name, of the form package:id/entry, so the exception text shows which
    // view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
