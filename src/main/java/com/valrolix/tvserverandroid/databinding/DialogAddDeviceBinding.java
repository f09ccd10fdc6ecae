/*
 * Gives typed access to the dialog_add_device layout: a LinearLayout root with three text inputs
 * for a device's IP, name and port. inflate builds the tree and passes it to bind, which finds the
 * three inputs by id in that order and returns a binding only when all of them exist. The fields
 * are final, so a binding points at the same views for its whole lifetime.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogAddDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etDeviceIp;

  @NonNull
  public final TextInputEditText etDeviceName;

  @NonNull
  public final TextInputEditText etDevicePort;

  private DialogAddDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etDeviceIp, @NonNull TextInputEditText etDeviceName,
      @NonNull TextInputEditText etDevicePort) {
    this.rootView = rootView;
    this.etDeviceIp = etDeviceIp;
    this.etDeviceName = etDeviceName;
    this.etDevicePort = etDevicePort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent, so the root is neither attached nor given layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_add_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddDeviceBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Order matters only for the error text: with etDeviceIp and etDevicePort both missing, the
      // exception names etDeviceIp because the checks stop there.
      id = R.id.etDeviceIp;
      TextInputEditText etDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceIp == null) {
        break missingId;
      }

      id = R.id.etDeviceName;
      TextInputEditText etDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (etDeviceName == null) {
        break missingId;
      }

      id = R.id.etDevicePort;
      TextInputEditText etDevicePort = ViewBindings.findChildViewById(rootView, id);
      if (etDevicePort == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if bind is given a root of
      // another type.
      return new DialogAddDeviceBinding((LinearLayout) rootView, etDeviceIp, etDeviceName,
          etDevicePort);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
