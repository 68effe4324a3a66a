/*
 * Gives typed references to the views of the service layout: a backdrop and art image, title,
 * kicker and count labels, and a Leanback vertical grid of rows. Both inflate methods pass the
 * inflated root to bind, which looks up each required child in alphabetical order of its id. The
 * first absent view ends the lookup with an exception naming that id. The nav and state children
 * are wrapped in their own nested bindings.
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
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Instances come only from bind, and the layout root must be a FrameLayout.
 */
public final class ActivityServiceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView backdrop;

  /**
   * A nested binding over the child with the nav id; state below is built the same way.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final VerticalGridView rows;

  @NonNull
  public final ImageView serviceArt;

  @NonNull
  public final TextView serviceCount;

  @NonNull
  public final TextView serviceKicker;

  @NonNull
  public final TextView serviceTitle;

  @NonNull
  public final ViewStateBinding state;

  private ActivityServiceBinding(@NonNull FrameLayout rootView, @NonNull ImageView backdrop,
      @NonNull ViewNavBinding nav, @NonNull VerticalGridView rows, @NonNull ImageView serviceArt,
      @NonNull TextView serviceCount, @NonNull TextView serviceKicker,
      @NonNull TextView serviceTitle, @NonNull ViewStateBinding state) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.nav = nav;
    this.rows = rows;
    this.serviceArt = serviceArt;
    this.serviceCount = serviceCount;
    this.serviceKicker = serviceKicker;
    this.serviceTitle = serviceTitle;
    this.state = state;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so the returned view is the layout root itself; attaching, if
    // asked, is done next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds each required child under rootView and builds the binding, or throws naming the first id
   * not found.
   */
  @NonNull
  public static ActivityServiceBinding bind(@NonNull View rootView) {
    // Assigned before each lookup so that, after a break, it names the missing view; if rows is
    // absent, for example, serviceArt and the views after it are never searched.
    int id;
    missingId: {
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      // Runs only after nav is found, so the nested bind is never given a missing view.
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.rows;
      VerticalGridView rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.serviceArt;
      ImageView serviceArt = ViewBindings.findChildViewById(rootView, id);
      if (serviceArt == null) {
        break missingId;
      }

      id = R.id.serviceCount;
      TextView serviceCount = ViewBindings.findChildViewById(rootView, id);
      if (serviceCount == null) {
        break missingId;
      }

      id = R.id.serviceKicker;
      TextView serviceKicker = ViewBindings.findChildViewById(rootView, id);
      if (serviceKicker == null) {
        break missingId;
      }

      id = R.id.serviceTitle;
      TextView serviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (serviceTitle == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      // The cast requires a FrameLayout root; every argument here has passed its null check.
      return new ActivityServiceBinding((FrameLayout) rootView, backdrop, binding_nav, rows,
          serviceArt, serviceCount, serviceKicker, serviceTitle, binding_state);
    }
    // Turns the failing id into its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
