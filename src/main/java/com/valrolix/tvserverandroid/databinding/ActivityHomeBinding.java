package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A view binding object to interact with XML elements from "activity_home.xml".
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Root of the inflated layout. getRoot returns this same instance, so whatever the caller
   * attaches is exactly the view whose children were bound below.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final FloatingActionButton fabAddDevice;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final RecyclerView recyclerViewDevices;

  private ActivityHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fabAddDevice, @NonNull RecyclerView recyclerViewDevices) {
    this.rootView = rootView;
    this.fabAddDevice = fabAddDevice;
    this.recyclerViewDevices = recyclerViewDevices;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates ActivityHomeBinding from the XML to a self-new view.
   * A skeleton interface to the physical layout without binding to a specific context or parent.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @return a new view binder that is not associated with a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates ActivityHomeBinding from the XML to a self-new view.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @param root The parent view that will contain this view if attachToRoot is true.
   * @param attachToRoot Whether to attach the inflated view to the parent view.
   * @return a new view binder layout that can be programmatically attached to a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The parent is passed only so the inflater can build layout params for it. Attaching is kept
    // false here and done by hand below, so the view is added at most once.
    View view = inflater.inflate(R.layout.activity_home, root, false);
    if (attachToRoot) {
      // attachToRoot set to true needs a non-null root. The one-argument inflate always passes
      // false, so it never reaches this line.
      root.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds associated view elements from the XML to the code.
   *
   * @param rootView The layout view from ActivityHomeBinding.
   * @return an instance of ActivityHomeBinding.
   * @throws NullPointerException if rootView is null or if any views are missing.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is assigned before each lookup, so when a break leaves this block it still holds the ID
    // of the view that was not found.
    missingId: {
      id = R.id.fabAddDevice;
      FloatingActionButton fabAddDevice = ViewBindings.findChildViewById(rootView, id);
      if (fabAddDevice == null) {
        break missingId;
      }

      id = R.id.recyclerViewDevices;
      RecyclerView recyclerViewDevices = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDevices == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if bind is
      // given a root that is not a CoordinatorLayout.
      return new ActivityHomeBinding((CoordinatorLayout) rootView, fabAddDevice, recyclerViewDevices);
    }
    // The numeric ID is turned into its resource name so the message names the view, in the form
    // package:id/fabAddDevice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
