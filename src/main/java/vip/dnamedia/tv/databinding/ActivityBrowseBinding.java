/*
 * Collects the browse screen's views from an inflated layout into final fields so callers can
 * reach each one directly. inflate builds R.layout.activity_browse and passes its root to bind.
 * bind checks nine ids in alphabetical order and throws on the first absent one. The nav and state
 * ids hold nested layouts, and each is wrapped in its own binding class before the next lookup.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Binds R.layout.activity_browse: a header, sort and genre chips and a grid of titles. All fields
 * are non-null in any instance, since bind throws on the first view it cannot find.
 */
public final class ActivityBrowseBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; the FrameLayout type rests on the cast at the end of bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final HorizontalGridView chips;

  @NonNull
  public final TextView count;

  @NonNull
  public final VerticalGridView grid;

  @NonNull
  public final TextView kicker;

  /**
   * Nested bindings: nav and state give typed access to the views of their own layouts.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final ImageView serviceArt;

  @NonNull
  public final ViewStateBinding state;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances exist only after bind found all nine views.
   */
  private ActivityBrowseBinding(@NonNull FrameLayout rootView, @NonNull ImageView backdrop,
      @NonNull HorizontalGridView chips, @NonNull TextView count, @NonNull VerticalGridView grid,
      @NonNull TextView kicker, @NonNull ViewNavBinding nav, @NonNull ImageView serviceArt,
      @NonNull ViewStateBinding state, @NonNull TextView title) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.chips = chips;
    this.count = count;
    this.grid = grid;
    this.kicker = kicker;
    this.nav = nav;
    this.serviceArt = serviceArt;
    this.state = state;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Nothing is attached; the caller adds getRoot() to its container, for instance through
   * setContentView.
   */
  @NonNull
  public static ActivityBrowseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_browse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view of the wrong class under a matching id throws ClassCastException at the typed
   * assignment, not the missing-view error.
   */
  @NonNull
  public static ActivityBrowseBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.chips;
      HorizontalGridView chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.grid;
      // VerticalGridView here, against HorizontalGridView for chips; swapping the two in the
      // layout would fail that cast.
      VerticalGridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.kicker;
      TextView kicker = ViewBindings.findChildViewById(rootView, id);
      if (kicker == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.serviceArt;
      ImageView serviceArt = ViewBindings.findChildViewById(rootView, id);
      if (serviceArt == null) {
        break missingId;
      }

      id = R.id.state;
      // Only existence is checked here; ViewStateBinding.bind then looks up the state layout's own
      // views.
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      // Any exception it throws leaves bind before title is looked up.
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_browse's root is not a FrameLayout.
      return new ActivityBrowseBinding((FrameLayout) rootView, backdrop, chips, count, grid, kicker,
          binding_nav, serviceArt, binding_state, title);
    }
    // For example, a layout lacking kicker reaches here with id still set to R.id.kicker, and the
    // message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
