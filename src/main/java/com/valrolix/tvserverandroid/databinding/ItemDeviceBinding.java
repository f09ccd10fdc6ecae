/*
 * Wraps one inflated device card layout and holds direct references to its thirteen child views,
 * so callers reach them without repeated lookups. Both inflate methods turn the layout resource
 * into a view tree and hand its root to bind. bind finds every child by ID and builds the instance
 * through the private constructor. If any required child is absent, bind throws instead of
 * returning a partial binding, so every public field is non-null once an instance exists.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * Instances are immutable: every field is final and set once in the constructor, so a binding
 * stays tied to the view tree it was built from.
 */
public final class ItemDeviceBinding implements ViewBinding {
  /**
   * Card root of the layout, exposed through getRoot rather than as a public field.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnPauseTimer;

  @NonNull
  public final ImageButton btnResetTimer;

  @NonNull
  public final ImageButton btnStartTimer;

  @NonNull
  public final Button btnToggleTimer;

  @NonNull
  public final ImageView ivDragHandle;

  /**
   * Declared only as a plain View, so callers get just View methods unless they cast.
   */
  @NonNull
  public final View ivStatusIndicator;

  @NonNull
  public final TextView tvDeviceIp;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDevicePort;

  @NonNull
  public final TextView tvLastChecked;

  /**
   * Typed as a FrameLayout, so it can hold child views rather than text.
   */
  @NonNull
  public final FrameLayout tvScreenArea;

  @NonNull
  public final TextView tvStatusText;

  @NonNull
  public final TextView tvTimerDisplay;

  /**
   * Private, so instances come only from bind, which has already checked that none of these
   * arguments is null.
   */
  private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull ImageButton btnPauseTimer,
      @NonNull ImageButton btnResetTimer, @NonNull ImageButton btnStartTimer,
      @NonNull Button btnToggleTimer, @NonNull ImageView ivDragHandle, @NonNull View ivStatusIndicator,
      @NonNull TextView tvDeviceIp, @NonNull TextView tvDeviceName, @NonNull TextView tvDevicePort,
      @NonNull TextView tvLastChecked, @NonNull FrameLayout tvScreenArea,
      @NonNull TextView tvStatusText, @NonNull TextView tvTimerDisplay) {
    this.rootView = rootView;
    this.btnPauseTimer = btnPauseTimer;
    this.btnResetTimer = btnResetTimer;
    this.btnStartTimer = btnStartTimer;
    this.btnToggleTimer = btnToggleTimer;
    this.ivDragHandle = ivDragHandle;
    this.ivStatusIndicator = ivStatusIndicator;
    this.tvDeviceIp = tvDeviceIp;
    this.tvDeviceName = tvDeviceName;
    this.tvDevicePort = tvDevicePort;
    this.tvLastChecked = tvLastChecked;
    this.tvScreenArea = tvScreenArea;
    this.tvStatusText = tvStatusText;
    this.tvTimerDisplay = tvTimerDisplay;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout parameters for the root, so
    // the root's layout width and height are not applied until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. The parent is passed only so the root gets layout parameters
    // suited to that container, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so the returned instance refers to the same root that now
    // sits in the parent.
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup either succeeds and falls through to the next one or breaks out of this labeled
    // block. id is declared outside the block so the failure path below still knows which lookup
    // broke.
    missingId: {
      id = R.id.btnPauseTimer;
      ImageButton btnPauseTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseTimer == null) {
        break missingId;
      }

      id = R.id.btnResetTimer;
      ImageButton btnResetTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnResetTimer == null) {
        break missingId;
      }

      id = R.id.btnStartTimer;
      ImageButton btnStartTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTimer == null) {
        break missingId;
      }

      id = R.id.btnToggleTimer;
      Button btnToggleTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleTimer == null) {
        break missingId;
      }

      id = R.id.ivDragHandle;
      ImageView ivDragHandle = ViewBindings.findChildViewById(rootView, id);
      if (ivDragHandle == null) {
        break missingId;
      }

      id = R.id.ivStatusIndicator;
      View ivStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusIndicator == null) {
        break missingId;
      }

      id = R.id.tvDeviceIp;
      TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tvDevicePort;
      TextView tvDevicePort = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicePort == null) {
        break missingId;
      }

      id = R.id.tvLastChecked;
      TextView tvLastChecked = ViewBindings.findChildViewById(rootView, id);
      if (tvLastChecked == null) {
        break missingId;
      }

      id = R.id.tvScreenArea;
      FrameLayout tvScreenArea = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenArea == null) {
        break missingId;
      }

      id = R.id.tvStatusText;
      TextView tvStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusText == null) {
        break missingId;
      }

      id = R.id.tvTimerDisplay;
      TextView tvTimerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (tvTimerDisplay == null) {
        break missingId;
      }

      // The cast assumes the layout root is a MaterialCardView; any other root type throws
      // ClassCastException here.
      return new ItemDeviceBinding((MaterialCardView) rootView, btnPauseTimer, btnResetTimer,
          btnStartTimer, btnToggleTimer, ivDragHandle, ivStatusIndicator, tvDeviceIp, tvDeviceName,
          tvDevicePort, tvLastChecked, tvScreenArea, tvStatusText, tvTimerDisplay);
    }
    // id holds the first ID not found, because lookups stop at the first break. For example, if
    // btnPauseTimer is found but btnResetTimer is not, id is R.id.btnResetTimer and the later
    // eleven views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // The layout is missing a required view, so this throws instead of returning a binding with a
    // null field. getResourceName gives the full package:type/entry name, so the message points at
    // the exact ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
