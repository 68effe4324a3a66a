/*
 * Binds a room-row layout made of a poster image, four text views and a LinearLayout root, which
 * is exposed both as getRoot() and as row. Both inflate methods funnel into bind. bind finds each
 * child by id in a fixed order and either returns a fully populated instance or throws, naming the
 * first id it could not find.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ItemRoomRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView rowAction;

  @NonNull
  public final TextView rowKicker;

  @NonNull
  public final TextView rowMeta;

  @NonNull
  public final TextView rowTitle;

  private ItemRoomRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView poster,
      @NonNull LinearLayout row, @NonNull TextView rowAction, @NonNull TextView rowKicker,
      @NonNull TextView rowMeta, @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.poster = poster;
    this.row = row;
    this.rowAction = rowAction;
    this.rowKicker = rowKicker;
    this.rowMeta = rowMeta;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here; attaching happens below and only when asked, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_room_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomRowBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Checks run poster, rowAction, rowKicker, rowMeta, rowTitle; if rowKicker and rowTitle are
    // both absent, id still holds R.id.rowKicker at the break, so only rowKicker is reported.
    missingId: {
      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      // The root is cast only after poster is found, so a missing poster is reported even when the
      // root is not a LinearLayout.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.rowAction;
      TextView rowAction = ViewBindings.findChildViewById(rootView, id);
      if (rowAction == null) {
        break missingId;
      }

      id = R.id.rowKicker;
      TextView rowKicker = ViewBindings.findChildViewById(rootView, id);
      if (rowKicker == null) {
        break missingId;
      }

      id = R.id.rowMeta;
      TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
      if (rowMeta == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      return new ItemRoomRowBinding((LinearLayout) rootView, poster, row, rowAction, rowKicker,
          rowMeta, rowTitle);
    }
    // getResourceName yields the full package:type/entry name, such as one ending in id/rowKicker,
    // which the message appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
