package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.button.MaterialButton;

/**
 * A view binding object to interact with XML elements from "activity_image_upload.xml".
 */
public final class ActivityImageUploadBinding implements ViewBinding {
  /**
   * The root is a ScrollView. bind rejects any other root type with a ClassCastException at the
   * cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final MaterialButton btnSelectImage;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final MaterialButton btnTakePhoto;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final MaterialButton btnUpload;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final ImageView imageView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvProgress;

  /**
   * Three parameters share the MaterialButton type. A swapped pair in a call still compiles but
   * binds the wrong buttons, so the argument order must follow the parameter names.
   */
  private ActivityImageUploadBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSelectImage, @NonNull MaterialButton btnTakePhoto,
      @NonNull MaterialButton btnUpload, @NonNull ImageView imageView,
      @NonNull ProgressBar progressBar, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.btnSelectImage = btnSelectImage;
    this.btnTakePhoto = btnTakePhoto;
    this.btnUpload = btnUpload;
    this.imageView = imageView;
    this.progressBar = progressBar;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates ActivityImageUploadBinding from the XML to a self-new view.
   * A skeleton interface to the physical layout without binding to a specific context or parent.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @return a new view binder that is not associated with a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityImageUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated view gets no layout params from a container until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates ActivityImageUploadBinding from the XML to a self-new view.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @param root The parent view that will contain this view if attachToRoot is true.
   * @param attachToRoot Whether to attach the inflated view to the parent view.
   * @return a new view binder layout that can be programmatically attached to a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityImageUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The parent only supplies layout params here. Attaching stays false so that addView below is
    // the single place the view joins the parent.
    View view = inflater.inflate(R.layout.activity_image_upload, root, false);
    if (attachToRoot) {
      // Requires root to be non-null whenever attachToRoot is true.
      root.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds associated view elements from the XML to the code.
   *
   * @param rootView The layout view from ActivityImageUploadBinding.
   * @return an instance of ActivityImageUploadBinding.
   * @throws NullPointerException if rootView is null or if any views are missing.
   */
  @NonNull
  public static ActivityImageUploadBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id always holds the ID being looked up. After a break it names the first view in this order
    // that the layout lacks.
    missingId: {
      id = R.id.btnSelectImage;
      MaterialButton btnSelectImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectImage == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      MaterialButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      MaterialButton btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The same ID name is bound as a CircularProgressIndicator in the license layout. Each
      // binding's type follows its own layout, not the shared ID.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the view given to bind is not a ScrollView.
      return new ActivityImageUploadBinding((ScrollView) rootView, btnSelectImage, btnTakePhoto,
          btnUpload, imageView, progressBar, tvProgress);
    }
    // Resolves the ID to its resource name, for example package:id/tvProgress, so the error points
    // at the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
