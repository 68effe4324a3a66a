/*
 * Wraps an inflated request-row layout and exposes its four child views and its root as typed,
 * non-null fields. Callers either inflate the layout through one of the two inflate methods or
 * pass an already inflated view to bind. Both paths end in bind, which looks up each child by id
 * and builds the instance only if all of them are present. The root is exposed twice, as getRoot()
 * and as row, and both hold the same LinearLayout.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ItemRequestRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final Button rowAction;

  @NonNull
  public final TextView rowMeta;

  @NonNull
  public final TextView rowStatus;

  @NonNull
  public final TextView rowTitle;

  private ItemRequestRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout row,
      @NonNull Button rowAction, @NonNull TextView rowMeta, @NonNull TextView rowStatus,
      @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.row = row;
    this.rowAction = rowAction;
    this.rowMeta = rowMeta;
    this.rowStatus = rowStatus;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRequestRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRequestRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that suit parent while
    // leaving attachment to the next step, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_request_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRequestRowBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The cast comes first, so a root that is not a LinearLayout throws ClassCastException
      // before any child is checked.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.rowAction;
      Button rowAction = ViewBindings.findChildViewById(rootView, id);
      if (rowAction == null) {
        break missingId;
      }

      id = R.id.rowMeta;
      TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
      if (rowMeta == null) {
        break missingId;
      }

      id = R.id.rowStatus;
      TextView rowStatus = ViewBindings.findChildViewById(rootView, id);
      if (rowStatus == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      return new ItemRequestRowBinding((LinearLayout) rootView, row, rowAction, rowMeta, rowStatus,
          rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
