package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * A view binding object to interact with XML elements from "activity_main.xml".
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The outer ScrollView of the layout. This is a different view from the scrollView field, which
   * is bound by ID.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnAppSettings;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnAutoStartPermission;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnBackToHome;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnBackgroundPermission;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnBatteryOptimization;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnBubbleOverlay;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnConnect;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnNotificationPermission;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnOpenBrowser;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnRemove;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnSendImage;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnSendText;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnSleep;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnTimer;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Button btnWakeup;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextInputEditText etImageUrl;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextInputEditText etTextMessage;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextInputEditText etTvIp;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final ProgressBar progressBar;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final Switch switchAutoStart;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvActivityLog;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvConnectionStatus;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvContact;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvDeveloper;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvDeviceIp;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvServerPort;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvServerStatus;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvWebInterface;

  /**
   * A view that has been inflated from the layout file and stored in a specific type.
   */
  @NonNull
  public final TextView tvWebsite;

  /**
   * There are 31 positional parameters, with 15 Buttons, 3 TextInputEditTexts and 9 TextViews. A
   * call that swaps two of the same type still compiles but wires the wrong views. Keep the
   * argument order matching the parameter names.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAppSettings,
      @NonNull Button btnAutoStartPermission, @NonNull Button btnBackToHome,
      @NonNull Button btnBackgroundPermission, @NonNull Button btnBatteryOptimization,
      @NonNull Button btnBubbleOverlay, @NonNull Button btnConnect,
      @NonNull Button btnNotificationPermission, @NonNull Button btnOpenBrowser,
      @NonNull Button btnRemove, @NonNull Button btnSendImage, @NonNull Button btnSendText,
      @NonNull Button btnSleep, @NonNull Button btnTimer, @NonNull Button btnWakeup,
      @NonNull TextInputEditText etImageUrl, @NonNull TextInputEditText etTextMessage,
      @NonNull TextInputEditText etTvIp, @NonNull ProgressBar progressBar,
      @NonNull ScrollView scrollView, @NonNull Switch switchAutoStart,
      @NonNull TextView tvActivityLog, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvContact, @NonNull TextView tvDeveloper, @NonNull TextView tvDeviceIp,
      @NonNull TextView tvServerPort, @NonNull TextView tvServerStatus,
      @NonNull TextView tvWebInterface, @NonNull TextView tvWebsite) {
    this.rootView = rootView;
    this.btnAppSettings = btnAppSettings;
    this.btnAutoStartPermission = btnAutoStartPermission;
    this.btnBackToHome = btnBackToHome;
    this.btnBackgroundPermission = btnBackgroundPermission;
    this.btnBatteryOptimization = btnBatteryOptimization;
    this.btnBubbleOverlay = btnBubbleOverlay;
    this.btnConnect = btnConnect;
    this.btnNotificationPermission = btnNotificationPermission;
    this.btnOpenBrowser = btnOpenBrowser;
    this.btnRemove = btnRemove;
    this.btnSendImage = btnSendImage;
    this.btnSendText = btnSendText;
    this.btnSleep = btnSleep;
    this.btnTimer = btnTimer;
    this.btnWakeup = btnWakeup;
    this.etImageUrl = etImageUrl;
    this.etTextMessage = etTextMessage;
    this.etTvIp = etTvIp;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.switchAutoStart = switchAutoStart;
    this.tvActivityLog = tvActivityLog;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvContact = tvContact;
    this.tvDeveloper = tvDeveloper;
    this.tvDeviceIp = tvDeviceIp;
    this.tvServerPort = tvServerPort;
    this.tvServerStatus = tvServerStatus;
    this.tvWebInterface = tvWebInterface;
    this.tvWebsite = tvWebsite;
  }

  /**
   * Returns the outer root view, not the scrollView field found by ID.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates ActivityMainBinding from the XML to a self-new view.
   * A skeleton interface to the physical layout without binding to a specific context or parent.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @return a new view binder that is not associated with a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent. The root gets no layout params from a container until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates ActivityMainBinding from the XML to a self-new view.
   *
   * @param inflater The LayoutInflater object to inflate the view from the XML file.
   * @param root The parent view that will contain this view if attachToRoot is true.
   * @param attachToRoot Whether to attach the inflated view to the parent view.
   * @return a new view binder layout that can be programmatically attached to a parent view.
   * @throws NullPointerException if inflater is null.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The parent is passed only so the inflater can create layout params that fit it. Attaching is
    // handled below, so the view is added to the parent at most once.
    View view = inflater.inflate(R.layout.activity_main, root, false);
    if (attachToRoot) {
      // When attachToRoot is true, root must be non-null.
      root.addView(view);
    }
    return bind(view);
  }

  /**
   * Binds associated view elements from the XML to the code.
   *
   * @param rootView The layout view from ActivityMainBinding.
   * @return an instance of ActivityMainBinding.
   * @throws NullPointerException if rootView is null or if any views are missing.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is overwritten before every lookup. After a break it holds the ID of the first missing
    // view in the order below, and the views after it are not looked up. Reordering these lookups
    // changes which ID a broken layout reports.
    missingId: {
      id = R.id.btnAppSettings;
      Button btnAppSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnAppSettings == null) {
        break missingId;
      }

      id = R.id.btnAutoStartPermission;
      Button btnAutoStartPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStartPermission == null) {
        break missingId;
      }

      id = R.id.btnBackToHome;
      Button btnBackToHome = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToHome == null) {
        break missingId;
      }

      id = R.id.btnBackgroundPermission;
      Button btnBackgroundPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnBackgroundPermission == null) {
        break missingId;
      }

      id = R.id.btnBatteryOptimization;
      Button btnBatteryOptimization = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryOptimization == null) {
        break missingId;
      }

      id = R.id.btnBubbleOverlay;
      Button btnBubbleOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnBubbleOverlay == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnNotificationPermission;
      Button btnNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnNotificationPermission == null) {
        break missingId;
      }

      id = R.id.btnOpenBrowser;
      Button btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBrowser == null) {
        break missingId;
      }

      id = R.id.btnRemove;
      Button btnRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.btnSendImage;
      Button btnSendImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendImage == null) {
        break missingId;
      }

      id = R.id.btnSendText;
      Button btnSendText = ViewBindings.findChildViewById(rootView, id);
      if (btnSendText == null) {
        break missingId;
      }

      id = R.id.btnSleep;
      Button btnSleep = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep == null) {
        break missingId;
      }

      id = R.id.btnTimer;
      Button btnTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnTimer == null) {
        break missingId;
      }

      id = R.id.btnWakeup;
      Button btnWakeup = ViewBindings.findChildViewById(rootView, id);
      if (btnWakeup == null) {
        break missingId;
      }

      // The three input fields are typed as TextInputEditText. A plain EditText in the layout
      // under these IDs would not match that type.
      id = R.id.etImageUrl;
      TextInputEditText etImageUrl = ViewBindings.findChildViewById(rootView, id);
      if (etImageUrl == null) {
        break missingId;
      }

      id = R.id.etTextMessage;
      TextInputEditText etTextMessage = ViewBindings.findChildViewById(rootView, id);
      if (etTextMessage == null) {
        break missingId;
      }

      id = R.id.etTvIp;
      TextInputEditText etTvIp = ViewBindings.findChildViewById(rootView, id);
      if (etTvIp == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This looks up a ScrollView by its own ID among the root's views. It is stored apart from
      // rootView, even though both are ScrollViews.
      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Bound as android.widget.Switch. A different switch widget in the layout under this ID
      // would no longer match this declared type.
      id = R.id.switchAutoStart;
      Switch switchAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoStart == null) {
        break missingId;
      }

      id = R.id.tvActivityLog;
      TextView tvActivityLog = ViewBindings.findChildViewById(rootView, id);
      if (tvActivityLog == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvContact;
      TextView tvContact = ViewBindings.findChildViewById(rootView, id);
      if (tvContact == null) {
        break missingId;
      }

      id = R.id.tvDeveloper;
      TextView tvDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (tvDeveloper == null) {
        break missingId;
      }

      id = R.id.tvDeviceIp;
      TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      id = R.id.tvServerPort;
      TextView tvServerPort = ViewBindings.findChildViewById(rootView, id);
      if (tvServerPort == null) {
        break missingId;
      }

      id = R.id.tvServerStatus;
      TextView tvServerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerStatus == null) {
        break missingId;
      }

      id = R.id.tvWebInterface;
      TextView tvWebInterface = ViewBindings.findChildViewById(rootView, id);
      if (tvWebInterface == null) {
        break missingId;
      }

      id = R.id.tvWebsite;
      TextView tvWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tvWebsite == null) {
        break missingId;
      }

      // Reached only when all 30 lookups found a view. The cast throws ClassCastException if the
      // view passed to bind is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnAppSettings, btnAutoStartPermission,
          btnBackToHome, btnBackgroundPermission, btnBatteryOptimization, btnBubbleOverlay,
          btnConnect, btnNotificationPermission, btnOpenBrowser, btnRemove, btnSendImage,
          btnSendText, btnSleep, btnTimer, btnWakeup, etImageUrl, etTextMessage, etTvIp,
          progressBar, scrollView, switchAutoStart, tvActivityLog, tvConnectionStatus, tvContact,
          tvDeveloper, tvDeviceIp, tvServerPort, tvServerStatus, tvWebInterface, tvWebsite);
    }
    // Converts the numeric ID to its resource name, for example package:id/btnConnect. The
    // exception message then names the missing view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
