/*
 * Wraps the image card layout and gives direct references to its image, two text views and two
 * image buttons. inflate builds the view tree and passes its root to bind. bind finds each child
 * by ID in a fixed order and either builds the instance or throws naming the first absent view, so
 * no field is ever null.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Only bind creates instances, and every field is final and fixed for the life of the binding.
 */
public final class ItemS3ImageBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnCopy;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvUploadDate;

  private ItemS3ImageBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnCopy,
      @NonNull ImageButton btnDelete, @NonNull ImageView imageView, @NonNull TextView tvFileName,
      @NonNull TextView tvUploadDate) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.imageView = imageView;
    this.tvFileName = tvFileName;
    this.tvUploadDate = tvUploadDate;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemS3ImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemS3ImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. The parent only supplies layout parameters for the root, and
    // attaching happens below.
    View root = inflater.inflate(R.layout.item_s3_image, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemS3ImageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order btnCopy, btnDelete, imageView, tvFileName, tvUploadDate. The first
    // null ends the block with id still set to that view's ID.
    missingId: {
      id = R.id.btnCopy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvUploadDate;
      TextView tvUploadDate = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadDate == null) {
        break missingId;
      }

      // Casting fails with ClassCastException if the layout root is not a MaterialCardView.
      return new ItemS3ImageBinding((MaterialCardView) rootView, btnCopy, btnDelete, imageView,
          tvFileName, tvUploadDate);
    }
    // For example, with imageView absent, id is R.id.imageView, so the message names it, and
    // tvFileName and tvUploadDate are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
