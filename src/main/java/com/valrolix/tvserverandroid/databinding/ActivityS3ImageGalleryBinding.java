/*
 * Wraps the activity_s3_image_gallery layout: inflate builds the view tree and hands it to bind,
 * which looks up the upload button, the empty-state layout and the image list by id and stores
 * them in final fields next to the root. The root must itself be a SwipeRefreshLayout, and it is
 * stored twice, as rootView and as swipeRefreshLayout. A binding is built only once every required
 * view is found; otherwise bind throws, naming the missing id.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityS3ImageGalleryBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnUploadFirst;

  @NonNull
  public final LinearLayout layoutEmptyState;

  @NonNull
  public final RecyclerView recyclerViewImages;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private ActivityS3ImageGalleryBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnUploadFirst, @NonNull LinearLayout layoutEmptyState,
      @NonNull RecyclerView recyclerViewImages, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.btnUploadFirst = btnUploadFirst;
    this.layoutEmptyState = layoutEmptyState;
    this.recyclerViewImages = recyclerViewImages;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityS3ImageGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached anywhere and gets no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityS3ImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the parent only supplies layout params, and the addView below does the
    // attaching; that call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_s3_image_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityS3ImageGalleryBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnUploadFirst;
      MaterialButton btnUploadFirst = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFirst == null) {
        break missingId;
      }

      id = R.id.layoutEmptyState;
      LinearLayout layoutEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmptyState == null) {
        break missingId;
      }

      id = R.id.recyclerViewImages;
      RecyclerView recyclerViewImages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewImages == null) {
        break missingId;
      }

      // There is no lookup here because the root view is the swipe-refresh container, so a root of
      // any other type fails this cast with a ClassCastException.
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

      return new ActivityS3ImageGalleryBinding((SwipeRefreshLayout) rootView, btnUploadFirst,
          layoutEmptyState, recyclerViewImages, swipeRefreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
