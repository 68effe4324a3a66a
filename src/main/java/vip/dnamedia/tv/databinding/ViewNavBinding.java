/*
 * Binds the navigation bar layout, which has a LinearLayout root, eight buttons and a nested
 * wordmark layout held as its own ViewWordmarkBinding. inflate builds R.layout.view_nav and passes
 * the root to bind. bind resolves each button by id, then finds the wordmark view and binds it
 * through ViewWordmarkBinding.bind. The root is available both as getRoot() and as navBar.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ViewNavBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button navAccount;

  @NonNull
  public final LinearLayout navBar;

  @NonNull
  public final Button navHome;

  @NonNull
  public final Button navMovies;

  @NonNull
  public final Button navRequests;

  @NonNull
  public final Button navSearch;

  @NonNull
  public final Button navServices;

  @NonNull
  public final Button navShows;

  @NonNull
  public final Button navTogether;

  /**
   * Held as a nested binding rather than a plain view, so callers reach the wordmark's image and
   * text children through it.
   */
  @NonNull
  public final ViewWordmarkBinding wordmark;

  private ViewNavBinding(@NonNull LinearLayout rootView, @NonNull Button navAccount,
      @NonNull LinearLayout navBar, @NonNull Button navHome, @NonNull Button navMovies,
      @NonNull Button navRequests, @NonNull Button navSearch, @NonNull Button navServices,
      @NonNull Button navShows, @NonNull Button navTogether, @NonNull ViewWordmarkBinding wordmark) {
    this.rootView = rootView;
    this.navAccount = navAccount;
    this.navBar = navBar;
    this.navHome = navHome;
    this.navMovies = navMovies;
    this.navRequests = navRequests;
    this.navSearch = navSearch;
    this.navServices = navServices;
    this.navShows = navShows;
    this.navTogether = navTogether;
    this.wordmark = wordmark;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNavBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent supplies layout params only; the root is added to parent only when attachToParent is
    // true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.view_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNavBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Lookups go navAccount, navHome, navMovies, navRequests, navSearch, navServices, navShows,
    // navTogether, wordmark; with navSearch and navShows both absent, the break leaves id at
    // R.id.navSearch, so that is the one reported.
    missingId: {
      id = R.id.navAccount;
      Button navAccount = ViewBindings.findChildViewById(rootView, id);
      if (navAccount == null) {
        break missingId;
      }

      // The root is cast after navAccount is found, so a missing navAccount is reported before a
      // wrong root type would throw.
      LinearLayout navBar = (LinearLayout) rootView;

      id = R.id.navHome;
      Button navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navMovies;
      Button navMovies = ViewBindings.findChildViewById(rootView, id);
      if (navMovies == null) {
        break missingId;
      }

      id = R.id.navRequests;
      Button navRequests = ViewBindings.findChildViewById(rootView, id);
      if (navRequests == null) {
        break missingId;
      }

      id = R.id.navSearch;
      Button navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.navServices;
      Button navServices = ViewBindings.findChildViewById(rootView, id);
      if (navServices == null) {
        break missingId;
      }

      id = R.id.navShows;
      Button navShows = ViewBindings.findChildViewById(rootView, id);
      if (navShows == null) {
        break missingId;
      }

      id = R.id.navTogether;
      Button navTogether = ViewBindings.findChildViewById(rootView, id);
      if (navTogether == null) {
        break missingId;
      }

      id = R.id.wordmark;
      // Looked up as a plain View because its typed children are resolved by the nested bind call
      // below.
      View wordmark = ViewBindings.findChildViewById(rootView, id);
      if (wordmark == null) {
        break missingId;
      }
      // This nested bind throws by itself if the wordmark lacks one of its children, and its
      // message then names that inner id, not R.id.wordmark.
      ViewWordmarkBinding binding_wordmark = ViewWordmarkBinding.bind(wordmark);

      return new ViewNavBinding((LinearLayout) rootView, navAccount, navBar, navHome, navMovies,
          navRequests, navSearch, navServices, navShows, navTogether, binding_wordmark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
