/*
 * Binds the dialog_timer_setup layout, a LinearLayout root holding EditText fields for hours and
 * minutes and a countdown Switch. inflate creates the tree and hands it to bind, which looks the
 * three views up in a fixed order and builds the binding only when all are found; otherwise it
 * throws with the resource name of the first missing id.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;

public final class DialogTimerSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etTimerHours;

  @NonNull
  public final EditText etTimerMinutes;

  @NonNull
  public final Switch switchCountdown;

  private DialogTimerSetupBinding(@NonNull LinearLayout rootView, @NonNull EditText etTimerHours,
      @NonNull EditText etTimerMinutes, @NonNull Switch switchCountdown) {
    this.rootView = rootView;
    this.etTimerHours = etTimerHours;
    this.etTimerMinutes = etTimerMinutes;
    this.switchCountdown = switchCountdown;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTimerSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTimerSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false means the parent, if any, only provides layout params; attaching happens in addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_timer_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTimerSetupBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Hours are checked before minutes and the switch, so a layout lacking etTimerMinutes and
      // switchCountdown reports etTimerMinutes.
      id = R.id.etTimerHours;
      EditText etTimerHours = ViewBindings.findChildViewById(rootView, id);
      if (etTimerHours == null) {
        break missingId;
      }

      id = R.id.etTimerMinutes;
      EditText etTimerMinutes = ViewBindings.findChildViewById(rootView, id);
      if (etTimerMinutes == null) {
        break missingId;
      }

      id = R.id.switchCountdown;
      Switch switchCountdown = ViewBindings.findChildViewById(rootView, id);
      if (switchCountdown == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though the
      // lookups have already succeeded.
      return new DialogTimerSetupBinding((LinearLayout) rootView, etTimerHours, etTimerMinutes,
          switchCountdown);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
