/*
 * Gives typed access to the views of the activity_together layout, whose root is a FrameLayout and
 * which holds labels, an EditText, two buttons, three LinearLayout containers and nested nav and
 * state bindings. Both inflate overloads inflate the layout and pass the root to bind. bind
 * resolves all thirteen required children in a fixed order and builds the immutable holder only
 * when none is missing. Otherwise it throws a NullPointerException naming the first id that
 * failed.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ActivityTogetherBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView accountNote;

  @NonNull
  public final EditText code;

  @NonNull
  public final LinearLayout invites;

  @NonNull
  public final TextView invitesTitle;

  @NonNull
  public final Button join;

  @NonNull
  public final TextView message;

  /**
   * A nested binding, not a raw view: ViewNavBinding.bind has already resolved the children of the
   * nav view before this holder exists.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final TextView publicEmpty;

  @NonNull
  public final LinearLayout publicRooms;

  @NonNull
  public final LinearLayout rooms;

  @NonNull
  public final TextView roomsEmpty;

  @NonNull
  public final Button startRoom;

  /**
   * Like nav, this holds the binding built by ViewStateBinding.bind from the view with id state,
   * not the view itself.
   */
  @NonNull
  public final ViewStateBinding state;

  private ActivityTogetherBinding(@NonNull FrameLayout rootView, @NonNull TextView accountNote,
      @NonNull EditText code, @NonNull LinearLayout invites, @NonNull TextView invitesTitle,
      @NonNull Button join, @NonNull TextView message, @NonNull ViewNavBinding nav,
      @NonNull TextView publicEmpty, @NonNull LinearLayout publicRooms,
      @NonNull LinearLayout rooms, @NonNull TextView roomsEmpty, @NonNull Button startRoom,
      @NonNull ViewStateBinding state) {
    this.rootView = rootView;
    this.accountNote = accountNote;
    this.code = code;
    this.invites = invites;
    this.invitesTitle = invitesTitle;
    this.join = join;
    this.message = message;
    this.nav = nav;
    this.publicEmpty = publicEmpty;
    this.publicRooms = publicRooms;
    this.rooms = rooms;
    this.roomsEmpty = roomsEmpty;
    this.startRoom = startRoom;
    this.state = state;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTogetherBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the root comes back detached and the
    // caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTogetherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is left to the explicit addView below, so
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_together, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTogetherBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so any break reaches the shared throw with the id that just
    // failed. For example, if join and startRoom are both absent, join is checked earlier and the
    // message names join.
    missingId: {
      id = R.id.accountNote;
      TextView accountNote = ViewBindings.findChildViewById(rootView, id);
      if (accountNote == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.invites;
      LinearLayout invites = ViewBindings.findChildViewById(rootView, id);
      if (invites == null) {
        break missingId;
      }

      id = R.id.invitesTitle;
      TextView invitesTitle = ViewBindings.findChildViewById(rootView, id);
      if (invitesTitle == null) {
        break missingId;
      }

      id = R.id.join;
      Button join = ViewBindings.findChildViewById(rootView, id);
      if (join == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // Only the presence of the nav view is checked here. Its own children are resolved by
      // ViewNavBinding.bind before the lookups for publicEmpty and later ids run.
      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      ViewNavBinding navBinding = ViewNavBinding.bind(nav);

      id = R.id.publicEmpty;
      TextView publicEmpty = ViewBindings.findChildViewById(rootView, id);
      if (publicEmpty == null) {
        break missingId;
      }

      id = R.id.publicRooms;
      LinearLayout publicRooms = ViewBindings.findChildViewById(rootView, id);
      if (publicRooms == null) {
        break missingId;
      }

      id = R.id.rooms;
      LinearLayout rooms = ViewBindings.findChildViewById(rootView, id);
      if (rooms == null) {
        break missingId;
      }

      id = R.id.roomsEmpty;
      TextView roomsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (roomsEmpty == null) {
        break missingId;
      }

      id = R.id.startRoom;
      Button startRoom = ViewBindings.findChildViewById(rootView, id);
      if (startRoom == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewStateBinding stateBinding = ViewStateBinding.bind(state);

      // The root is cast to FrameLayout only here, so a root of another type fails with
      // ClassCastException after all thirteen children were found.
      return new ActivityTogetherBinding((FrameLayout) rootView, accountNote, code, invites,
          invitesTitle, join, message, navBinding, publicEmpty, publicRooms, rooms, roomsEmpty,
          startRoom, stateBinding);
    }
    // The int id is turned into its resource name so the exception message identifies the missing
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
