// Stand-in for androidx.viewbinding (no registry here serves it): the members that databinding/ calls.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding that holds the root view of the layout it was inflated from. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
