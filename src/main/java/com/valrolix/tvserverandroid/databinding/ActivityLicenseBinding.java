package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

/**
 * A view binding object to interact with XML elements from "activity_license.xml".
 */
public final class ActivityLicenseBinding implements ViewBinding {
  /**
   * Root of the license layout. bind accepts only a ScrollView here and fails at the cast for any
   * other root type.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final MaterialButton btnActivateLicense;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final MaterialButton btnCheckStatus;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextInputEditText etLicenseKey;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final LinearLayout llLicenseInputContainer;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final CircularProgressIndicator progressBar;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvLicenseInfo;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvLicenseInputTitle;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvStatus;

  /**
   * Parameters of the same type can be swapped without a compile error: two MaterialButtons and
   * three TextViews. Callers must keep this exact order.
   */
  private ActivityLicenseBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnActivateLicense, @NonNull MaterialButton btnCheckStatus,
      @NonNull TextInputEditText etLicenseKey, @NonNull LinearLayout llLicenseInputContainer,
      @NonNull CircularProgressIndicator progressBar, @NonNull TextView tvLicenseInfo,
      @NonNull TextView tvLicenseInputTitle, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnActivateLicense = btnActivateLicense;
    this.btnCheckStatus = btnCheckStatus;
    this.etLicenseKey = etLicenseKey;
    this.llLicenseInputContainer = llLicenseInputContainer;
    this.progressBar = progressBar;
    this.tvLicenseInfo = tvLicenseInfo;
    this.tvLicenseInputTitle = tvLicenseInputTitle;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates ActivityLicenseBinding from the XML to a self-new view.
   * A skeleton interface to the physical layout without binding to a specific context or parent.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @return a new view binder that is not associated with a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the result is detached and has no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates ActivityLicenseBinding from the XML to a self-new view.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @param root The parent view that will contain this view if attachToRoot is true.
   * @param attachToRoot Whether to attach the inflated view to the parent view.
   * @return a new view binder layout that can be programmatically attached to a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root is used only to generate matching layout params. The inflater never attaches here,
    // which avoids adding the view twice when attachToRoot is true.
    View view = inflater.inflate(R.layout.activity_license, root, false);
    if (attachToRoot) {
      // root must not be null when attachToRoot is true.
      root.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds associated view elements from the XML to the code.
   *
   * @param rootView The layout view from ActivityLicenseBinding.
   * @return an instance of ActivityLicenseBinding.
   * @throws NullPointerException if rootView is null or if any views are missing.
   */
  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Each lookup first stores its ID in id. A break therefore leaves id pointing at the first
    // missing view in this fixed order, and later views are not checked.
    missingId: {
      id = R.id.btnActivateLicense;
      MaterialButton btnActivateLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateLicense == null) {
        break missingId;
      }

      id = R.id.btnCheckStatus;
      MaterialButton btnCheckStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckStatus == null) {
        break missingId;
      }

      id = R.id.etLicenseKey;
      TextInputEditText etLicenseKey = ViewBindings.findChildViewById(rootView, id);
      if (etLicenseKey == null) {
        break missingId;
      }

      // The container is bound as a LinearLayout. If the layout tag for this ID changes, this
      // declared type has to change with it.
      id = R.id.llLicenseInputContainer;
      LinearLayout llLicenseInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (llLicenseInputContainer == null) {
        break missingId;
      }

      // This ID is bound as a CircularProgressIndicator here, while the image upload layout binds
      // the same ID name as a ProgressBar. The type comes from this layout.
      id = R.id.progressBar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvLicenseInfo;
      TextView tvLicenseInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvLicenseInfo == null) {
        break missingId;
      }

      id = R.id.tvLicenseInputTitle;
      TextView tvLicenseInputTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLicenseInputTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Runs only if all eight lookups returned a view. A root that is not a ScrollView throws
      // ClassCastException at the cast.
      return new ActivityLicenseBinding((ScrollView) rootView, btnActivateLicense, btnCheckStatus,
          etLicenseKey, llLicenseInputContainer, progressBar, tvLicenseInfo, tvLicenseInputTitle,
          tvStatus);
    }
    // Builds a readable name such as package:id/etLicenseKey from the numeric ID for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
