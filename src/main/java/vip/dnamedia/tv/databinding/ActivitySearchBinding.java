/*
 * Gives typed references to the views of the search layout, among them a horizontal genre row and
 * a vertical result grid from the Leanback library, a query field, a progress bar and a message
 * group. Both inflate methods pass the inflated root to bind, which finds each required child by
 * id in alphabetical order. The first one absent ends the lookup with an exception naming it. The
 * nav child is wrapped in its own binding type.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Only bind constructs this class; the layout root must be a FrameLayout.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The id lookup is generic, so a view with this id but another type throws ClassCastException
   * when bind assigns it.
   */
  @NonNull
  public final HorizontalGridView genres;

  @NonNull
  public final VerticalGridView grid;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView messageBody;

  @NonNull
  public final LinearLayout messageGroup;

  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final Button openRequests;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final EditText query;

  @NonNull
  public final TextView resultsLabel;

  private ActivitySearchBinding(@NonNull FrameLayout rootView,
      @NonNull HorizontalGridView genres, @NonNull VerticalGridView grid, @NonNull TextView message,
      @NonNull TextView messageBody, @NonNull LinearLayout messageGroup,
      @NonNull ViewNavBinding nav, @NonNull Button openRequests, @NonNull ProgressBar progress,
      @NonNull EditText query, @NonNull TextView resultsLabel) {
    this.rootView = rootView;
    this.genres = genres;
    this.grid = grid;
    this.message = message;
    this.messageBody = messageBody;
    this.messageGroup = messageGroup;
    this.nav = nav;
    this.openRequests = openRequests;
    this.progress = progress;
    this.query = query;
    this.resultsLabel = resultsLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root and not the parent, which
    // is what bind needs.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only when every required child exists under rootView; otherwise it throws,
   * naming the first missing id.
   */
  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Updated before every lookup so a break leaves it on the failing id. For example, if query is
    // absent, the block breaks with R.id.query, and resultsLabel is never searched.
    int id;
    missingId: {
      id = R.id.genres;
      HorizontalGridView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      id = R.id.grid;
      VerticalGridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageBody;
      TextView messageBody = ViewBindings.findChildViewById(rootView, id);
      if (messageBody == null) {
        break missingId;
      }

      id = R.id.messageGroup;
      LinearLayout messageGroup = ViewBindings.findChildViewById(rootView, id);
      if (messageGroup == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      // The nav child is wrapped only after its null check has passed.
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.openRequests;
      Button openRequests = ViewBindings.findChildViewById(rootView, id);
      if (openRequests == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.query;
      EditText query = ViewBindings.findChildViewById(rootView, id);
      if (query == null) {
        break missingId;
      }

      id = R.id.resultsLabel;
      TextView resultsLabel = ViewBindings.findChildViewById(rootView, id);
      if (resultsLabel == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast throws if the root is not a FrameLayout.
      return new ActivitySearchBinding((FrameLayout) rootView, genres, grid, message, messageBody,
          messageGroup, binding_nav, openRequests, progress, query, resultsLabel);
    }
    // Converts the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
