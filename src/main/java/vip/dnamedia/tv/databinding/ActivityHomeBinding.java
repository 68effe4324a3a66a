/*
 * Wraps the views of the home layout in typed fields, so callers can reach them without looking
 * each one up again. A caller gets an instance from inflate, which inflates activity_home and
 * passes the root to bind, or calls bind on a view it already holds. bind searches below the root
 * for each required view in a fixed order. It turns the nav and state includes into their own
 * bindings and builds the object only after every lookup succeeds. The first view it cannot find
 * stops it with an exception that names that view's id.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Binds R.layout.activity_home: the hero (image and texts), the rails and the nav bar and state
 * cover. All fields are non-null in any instance, since bind throws on the first view it cannot
 * find.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, which narrows the View return type of ViewBinding to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView heroImage;

  @NonNull
  public final TextView heroKicker;

  @NonNull
  public final TextView heroMeta;

  @NonNull
  public final TextView heroOverview;

  @NonNull
  public final LinearLayout heroText;

  @NonNull
  public final TextView heroTitle;

  /**
   * Holds the nested binding that bind builds from the view with id nav, not that view itself.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final VerticalGridView rows;

  @NonNull
  public final ViewStateBinding state;

  /**
   * The constructor is private, so bind is the only way to create an instance, and bind has
   * already checked every argument for null.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull ImageView heroImage,
      @NonNull TextView heroKicker, @NonNull TextView heroMeta, @NonNull TextView heroOverview,
      @NonNull LinearLayout heroText, @NonNull TextView heroTitle, @NonNull ViewNavBinding nav,
      @NonNull VerticalGridView rows, @NonNull ViewStateBinding state) {
    this.rootView = rootView;
    this.heroImage = heroImage;
    this.heroKicker = heroKicker;
    this.heroMeta = heroMeta;
    this.heroOverview = heroOverview;
    this.heroText = heroText;
    this.heroTitle = heroTitle;
    this.nav = nav;
    this.rows = rows;
    this.state = state;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached, and the root's layout_ attributes are not turned into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      id = R.id.heroImage;
      // If a view has this id but is not an ImageView, the assignment fails with
      // ClassCastException instead of taking the missing-id path.
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.heroKicker;
      TextView heroKicker = ViewBindings.findChildViewById(rootView, id);
      if (heroKicker == null) {
        break missingId;
      }

      id = R.id.heroMeta;
      TextView heroMeta = ViewBindings.findChildViewById(rootView, id);
      if (heroMeta == null) {
        break missingId;
      }

      id = R.id.heroOverview;
      TextView heroOverview = ViewBindings.findChildViewById(rootView, id);
      if (heroOverview == null) {
        break missingId;
      }

      id = R.id.heroText;
      LinearLayout heroText = ViewBindings.findChildViewById(rootView, id);
      if (heroText == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      // This is built only once nav is known to be non-null; any views that the nested binding
      // needs inside nav are checked there, not here.
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.rows;
      VerticalGridView rows = ViewBindings.findChildViewById(rootView, id);
      if (rows == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      // state is handled like nav, so the field holds a ViewStateBinding rather than the view
      // found under this id.
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      // Throws ClassCastException if activity_home's root is not a FrameLayout.
      return new ActivityHomeBinding((FrameLayout) rootView, heroImage, heroKicker, heroMeta,
          heroOverview, heroText, heroTitle, binding_nav, rows, binding_state);
    }
    // Reached only through a break. getResourceName gives the full name, so a missing heroTitle
    // produces a message ending in a name of the form package:id/heroTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
