/*
 * Wraps the template card layout and holds references to three buttons, four text views and an
 * icon, so a caller can fill and wire a card without repeated lookups. Either inflate method
 * builds the view tree and delegates to bind. bind finds all eight children by ID before calling
 * the private constructor and throws on the first one missing, so a returned binding always has
 * every field set.
 */
package com.valrolix.tvserverandroid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valrolix.tvserverandroid.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Fields are public and final. The root is kept private and returned by getRoot typed as a
 * MaterialCardView.
 */
public final class ItemTemplateBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button btnDeleteTemplate;

  @NonNull
  public final Button btnEditTemplate;

  @NonNull
  public final Button btnSendTemplate;

  @NonNull
  public final TextView templateContent;

  @NonNull
  public final ImageView templateIcon;

  @NonNull
  public final TextView templateName;

  @NonNull
  public final TextView templateStatus;

  @NonNull
  public final TextView templateType;

  /**
   * Reached only from bind, after all eight lookups have found their views.
   */
  private ItemTemplateBinding(@NonNull MaterialCardView rootView,
      @NonNull Button btnDeleteTemplate, @NonNull Button btnEditTemplate,
      @NonNull Button btnSendTemplate, @NonNull TextView templateContent,
      @NonNull ImageView templateIcon, @NonNull TextView templateName,
      @NonNull TextView templateStatus, @NonNull TextView templateType) {
    this.rootView = rootView;
    this.btnDeleteTemplate = btnDeleteTemplate;
    this.btnEditTemplate = btnEditTemplate;
    this.btnSendTemplate = btnSendTemplate;
    this.templateContent = templateContent;
    this.templateIcon = templateIcon;
    this.templateName = templateName;
    this.templateStatus = templateStatus;
    this.templateType = templateType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach, so the inflater drops the
    // root's own layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout parameters. Attach stays false so that
    // adding to the parent is controlled by the flag below.
    View root = inflater.inflate(R.layout.item_template, parent, false);
    // A true flag with a null parent throws at addView, so callers that attach must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // The binding is built from the root whether or not it was attached. Callers passing false
    // must add getRoot to a container themselves.
    return bind(root);
  }

  @NonNull
  public static ItemTemplateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this labeled block early is the only way to reach the exception. id is kept outside
    // it so the ID of the failed lookup survives the break.
    missingId: {
      id = R.id.btnDeleteTemplate;
      Button btnDeleteTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteTemplate == null) {
        break missingId;
      }

      id = R.id.btnEditTemplate;
      Button btnEditTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnEditTemplate == null) {
        break missingId;
      }

      id = R.id.btnSendTemplate;
      Button btnSendTemplate = ViewBindings.findChildViewById(rootView, id);
      if (btnSendTemplate == null) {
        break missingId;
      }

      id = R.id.templateContent;
      TextView templateContent = ViewBindings.findChildViewById(rootView, id);
      if (templateContent == null) {
        break missingId;
      }

      id = R.id.templateIcon;
      ImageView templateIcon = ViewBindings.findChildViewById(rootView, id);
      if (templateIcon == null) {
        break missingId;
      }

      id = R.id.templateName;
      TextView templateName = ViewBindings.findChildViewById(rootView, id);
      if (templateName == null) {
        break missingId;
      }

      id = R.id.templateStatus;
      TextView templateStatus = ViewBindings.findChildViewById(rootView, id);
      if (templateStatus == null) {
        break missingId;
      }

      id = R.id.templateType;
      TextView templateType = ViewBindings.findChildViewById(rootView, id);
      if (templateType == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView; any other root throws
      // ClassCastException.
      return new ItemTemplateBinding((MaterialCardView) rootView, btnDeleteTemplate,
          btnEditTemplate, btnSendTemplate, templateContent, templateIcon, templateName,
          templateStatus, templateType);
    }
    // If btnEditTemplate is missing, lookups stop after btnDeleteTemplate and id is
    // R.id.btnEditTemplate. The exception then names that ID, and the other six views are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends binding with an exception rather than a binding that holds a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
