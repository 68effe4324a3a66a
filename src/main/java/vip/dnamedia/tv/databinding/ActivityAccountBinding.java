/*
 * Looks up each view of the account screen by id inside a given root and keeps them as public
 * final fields, so callers reach them without searching again. inflate builds the layout and hands
 * its root to bind. bind checks the views in a fixed order, stops at the first missing one and
 * reports its resource name. The nav view is wrapped by its own ViewNavBinding, which is bound
 * from the found view before the remaining lookups.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Binds R.layout.activity_account: both accounts, sign out, and the My List and Favourites rows.
 * All fields are non-null in any instance, since bind throws on the first view it cannot find.
 */
public final class ActivityAccountBinding implements ViewBinding {
  /**
   * getRoot returns it; its FrameLayout type comes from the cast that bind makes of the layout
   * root.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The public fields are assigned once by the private constructor and cannot be reassigned.
   */
  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final TextView displayName;

  @NonNull
  public final TextView email;

  @NonNull
  public final HorizontalGridView favorites;

  @NonNull
  public final TextView favoritesTitle;

  @NonNull
  public final HorizontalGridView myList;

  @NonNull
  public final TextView myListTitle;

  /**
   * A nested binding rather than a View, so views inside the nav bar are reached through its own
   * fields.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final Button signOut;

  @NonNull
  public final TextView streamingName;

  @NonNull
  public final TextView streamingStatus;

  @NonNull
  public final TextView version;

  /**
   * Private, so every instance comes from bind after all twelve views were found.
   */
  private ActivityAccountBinding(@NonNull FrameLayout rootView, @NonNull TextView accountStatus,
      @NonNull TextView displayName, @NonNull TextView email, @NonNull HorizontalGridView favorites,
      @NonNull TextView favoritesTitle, @NonNull HorizontalGridView myList,
      @NonNull TextView myListTitle, @NonNull ViewNavBinding nav, @NonNull Button signOut,
      @NonNull TextView streamingName, @NonNull TextView streamingStatus,
      @NonNull TextView version) {
    this.rootView = rootView;
    this.accountStatus = accountStatus;
    this.displayName = displayName;
    this.email = email;
    this.favorites = favorites;
    this.favoritesTitle = favoritesTitle;
    this.myList = myList;
    this.myListTitle = myListTitle;
    this.nav = nav;
    this.signOut = signOut;
    this.streamingName = streamingName;
    this.streamingStatus = streamingStatus;
    this.version = version;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout params are not resolved against one and
   * nothing is attached.
   */
  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the views below rootView, and its result is cast to the declared type, so
   * a view of another class under a matching id fails with ClassCastException instead of the
   * missing-view error.
   */
  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      // Ids are tried in alphabetical order of their names; if both signOut and version are
      // missing, the message names signOut.
      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.displayName;
      TextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.favorites;
      HorizontalGridView favorites = ViewBindings.findChildViewById(rootView, id);
      if (favorites == null) {
        break missingId;
      }

      id = R.id.favoritesTitle;
      TextView favoritesTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesTitle == null) {
        break missingId;
      }

      id = R.id.myList;
      HorizontalGridView myList = ViewBindings.findChildViewById(rootView, id);
      if (myList == null) {
        break missingId;
      }

      id = R.id.myListTitle;
      TextView myListTitle = ViewBindings.findChildViewById(rootView, id);
      if (myListTitle == null) {
        break missingId;
      }

      id = R.id.nav;
      // Kept as a plain View because it is the root of the nav bar's own layout; its children are
      // bound by ViewNavBinding next.
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      // Anything ViewNavBinding.bind throws propagates from here, before signOut and the later ids
      // are checked.
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.signOut;
      Button signOut = ViewBindings.findChildViewById(rootView, id);
      if (signOut == null) {
        break missingId;
      }

      id = R.id.streamingName;
      TextView streamingName = ViewBindings.findChildViewById(rootView, id);
      if (streamingName == null) {
        break missingId;
      }

      id = R.id.streamingStatus;
      TextView streamingStatus = ViewBindings.findChildViewById(rootView, id);
      if (streamingStatus == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_account's root is not a FrameLayout.
      return new ActivityAccountBinding((FrameLayout) rootView, accountStatus, displayName, email,
          favorites, favoritesTitle, myList, myListTitle, binding_nav, signOut, streamingName,
          streamingStatus, version);
    }
    // Reached only through a break; getResourceName gives the package:type/name form, such as a
    // name ending in id/email.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
