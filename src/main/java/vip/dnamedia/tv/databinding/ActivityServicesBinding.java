/*
 * Gives typed access to the views of the activity_services layout, whose root is a FrameLayout.
 * Both inflate overloads inflate that layout and hand the root to bind. bind looks up each
 * required child by id in a fixed order and wraps the nav and state views in their own bindings.
 * It returns an immutable holder only when every lookup succeeds.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ActivityServicesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VerticalGridView grid;

  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final TextView note;

  @NonNull
  public final ViewStateBinding state;

  @NonNull
  public final TextView subtitle;

  private ActivityServicesBinding(@NonNull FrameLayout rootView, @NonNull VerticalGridView grid,
      @NonNull ViewNavBinding nav, @NonNull TextView note, @NonNull ViewStateBinding state,
      @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.grid = grid;
    this.nav = nav;
    this.note = note;
    this.state = state;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through the addView below, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServicesBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break carries the id just searched to the shared throw.
    // If note and subtitle are both absent, note is checked first and the message names note.
    missingId: {
      id = R.id.grid;
      VerticalGridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      ViewNavBinding navBinding = ViewNavBinding.bind(nav);

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewStateBinding stateBinding = ViewStateBinding.bind(state);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails here with ClassCastException, and only after every
      // child was found.
      return new ActivityServicesBinding((FrameLayout) rootView, grid, navBinding, note,
          stateBinding, subtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
