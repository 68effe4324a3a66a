/*
 * Binds a row layout that pairs a title and a kicker text with a Leanback HorizontalGridView under
 * a LinearLayout root. inflate creates the view from R.layout.item_row and passes it to bind. bind
 * resolves the three children by id and returns them as non-null fields, or throws naming the
 * first id it did not find.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HorizontalGridView rowGrid;

  @NonNull
  public final TextView rowKicker;

  @NonNull
  public final TextView rowTitle;

  private ItemRowBinding(@NonNull LinearLayout rootView, @NonNull HorizontalGridView rowGrid,
      @NonNull TextView rowKicker, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowGrid = rowGrid;
    this.rowKicker = rowKicker;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root carries no container-specific layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRowBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // id is assigned before each lookup, so at a break it names the view that was just missing,
    // and the error path after the block reads it.
    missingId: {
      id = R.id.rowGrid;
      HorizontalGridView rowGrid = ViewBindings.findChildViewById(rootView, id);
      if (rowGrid == null) {
        break missingId;
      }

      id = R.id.rowKicker;
      TextView rowKicker = ViewBindings.findChildViewById(rootView, id);
      if (rowKicker == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new ItemRowBinding((LinearLayout) rootView, rowGrid, rowKicker, rowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
