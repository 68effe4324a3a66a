/*
 * Gathers the details screen's twenty-five views into final fields so callers reach each view
 * directly. inflate builds R.layout.activity_details and hands the root to bind. bind looks the
 * ids up in alphabetical order and throws at the first one missing. The state id holds a nested
 * layout that ViewStateBinding binds. episodesProgress is typed as the app's own HelixLoaderView,
 * so the layout must use that class under that id.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;
import vip.dnamedia.tv.ui.HelixLoaderView;

/**
 * Binds R.layout.activity_details: a title's facts and actions, and for a series its seasons and
 * episodes. All fields are non-null in any instance, since bind throws on the first view it cannot
 * find.
 */
public final class ActivityDetailsBinding implements ViewBinding {
  /**
   * Returned by getRoot; its type relies on bind casting the layout root to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actions;

  /**
   * A plain HorizontalScrollView, unlike the leanback grids used for the seasons and episodes
   * rows.
   */
  @NonNull
  public final HorizontalScrollView actionsScroll;

  @NonNull
  public final ImageView backdrop;

  /**
   * This binding only holds the rows; it sets no adapter or items on them.
   */
  @NonNull
  public final HorizontalGridView episodes;

  @NonNull
  public final TextView episodesEmpty;

  /**
   * Typed as HelixLoaderView, so callers can use its own methods without casting.
   */
  @NonNull
  public final HelixLoaderView episodesProgress;

  @NonNull
  public final TextView episodesTitle;

  /**
   * Containers such as facts and actions are bound as whole groups; their children are not bound
   * by this class.
   */
  @NonNull
  public final LinearLayout facts;

  @NonNull
  public final Button favoriteButton;

  @NonNull
  public final Button listButton;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView overview;

  @NonNull
  public final Button playButton;

  @NonNull
  public final TextView playHint;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final HorizontalGridView seasons;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final TextView seriesLabel;

  /**
   * Bound for every item, since bind requires it in the layout whether or not a series is shown.
   */
  @NonNull
  public final LinearLayout seriesSection;

  /**
   * Nested binding for the state layout, not a View; its views are reached through its fields.
   */
  @NonNull
  public final ViewStateBinding state;

  @NonNull
  public final TextView synopsis;

  @NonNull
  public final LinearLayout synopsisBlock;

  @NonNull
  public final TextView tagline;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button togetherButton;

  /**
   * Private; bind calls it only once all twenty-five lookups succeeded, passing the arguments in
   * the same order as the fields.
   */
  private ActivityDetailsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actions,
      @NonNull HorizontalScrollView actionsScroll, @NonNull ImageView backdrop,
      @NonNull HorizontalGridView episodes, @NonNull TextView episodesEmpty,
      @NonNull HelixLoaderView episodesProgress, @NonNull TextView episodesTitle,
      @NonNull LinearLayout facts, @NonNull Button favoriteButton, @NonNull Button listButton,
      @NonNull TextView meta, @NonNull TextView overview, @NonNull Button playButton,
      @NonNull TextView playHint, @NonNull ImageView poster, @NonNull HorizontalGridView seasons,
      @NonNull Button secondaryButton, @NonNull TextView seriesLabel,
      @NonNull LinearLayout seriesSection, @NonNull ViewStateBinding state,
      @NonNull TextView synopsis, @NonNull LinearLayout synopsisBlock, @NonNull TextView tagline,
      @NonNull TextView title, @NonNull Button togetherButton) {
    // Each field is final, so it is assigned here once and never again.
    this.rootView = rootView;
    this.actions = actions;
    this.actionsScroll = actionsScroll;
    this.backdrop = backdrop;
    this.episodes = episodes;
    this.episodesEmpty = episodesEmpty;
    this.episodesProgress = episodesProgress;
    this.episodesTitle = episodesTitle;
    this.facts = facts;
    this.favoriteButton = favoriteButton;
    this.listButton = listButton;
    this.meta = meta;
    this.overview = overview;
    this.playButton = playButton;
    this.playHint = playHint;
    this.poster = poster;
    this.seasons = seasons;
    this.secondaryButton = secondaryButton;
    this.seriesLabel = seriesLabel;
    this.seriesSection = seriesSection;
    this.state = state;
    this.synopsis = synopsis;
    this.synopsisBlock = synopsisBlock;
    this.tagline = tagline;
    this.title = title;
    this.togetherButton = togetherButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false): the root gets no parent and is not attached.
   */
  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every typed lookup casts to the declared class, so a view of another class under a matching id
   * throws ClassCastException at that line rather than the missing-view error.
   */
  @NonNull
  public static ActivityDetailsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      // Lookups run in alphabetical order of the id names; with both poster and title absent, the
      // message names poster.
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.actionsScroll;
      HorizontalScrollView actionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (actionsScroll == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.episodes;
      HorizontalGridView episodes = ViewBindings.findChildViewById(rootView, id);
      if (episodes == null) {
        break missingId;
      }

      id = R.id.episodesEmpty;
      TextView episodesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (episodesEmpty == null) {
        break missingId;
      }

      // The layout must declare this id with HelixLoaderView or a subclass, or the assignment
      // below fails its cast.
      id = R.id.episodesProgress;
      HelixLoaderView episodesProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodesProgress == null) {
        break missingId;
      }

      id = R.id.episodesTitle;
      TextView episodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodesTitle == null) {
        break missingId;
      }

      id = R.id.facts;
      LinearLayout facts = ViewBindings.findChildViewById(rootView, id);
      if (facts == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      Button favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.listButton;
      Button listButton = ViewBindings.findChildViewById(rootView, id);
      if (listButton == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.overview;
      TextView overview = ViewBindings.findChildViewById(rootView, id);
      if (overview == null) {
        break missingId;
      }

      // playButton, secondaryButton, favoriteButton, listButton and togetherButton are all
      // required; this binding has no optional buttons.
      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playHint;
      TextView playHint = ViewBindings.findChildViewById(rootView, id);
      if (playHint == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.seasons;
      HorizontalGridView seasons = ViewBindings.findChildViewById(rootView, id);
      if (seasons == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.seriesLabel;
      TextView seriesLabel = ViewBindings.findChildViewById(rootView, id);
      if (seriesLabel == null) {
        break missingId;
      }

      id = R.id.seriesSection;
      LinearLayout seriesSection = ViewBindings.findChildViewById(rootView, id);
      if (seriesSection == null) {
        break missingId;
      }

      id = R.id.state;
      // Fetched as a plain View; only its existence is checked before the nested binding takes
      // over.
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      // Anything ViewStateBinding.bind throws leaves bind here, before synopsis and the later ids
      // are checked.
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      id = R.id.synopsis;
      TextView synopsis = ViewBindings.findChildViewById(rootView, id);
      if (synopsis == null) {
        break missingId;
      }

      // synopsis and synopsisBlock are separate ids; the binding keeps both the text and its
      // container.
      id = R.id.synopsisBlock;
      LinearLayout synopsisBlock = ViewBindings.findChildViewById(rootView, id);
      if (synopsisBlock == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = ViewBindings.findChildViewById(rootView, id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The last lookup; once it passes, every argument of the constructor is non-null.
      id = R.id.togetherButton;
      Button togetherButton = ViewBindings.findChildViewById(rootView, id);
      if (togetherButton == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_details's root is not a FrameLayout.
      return new ActivityDetailsBinding((FrameLayout) rootView, actions, actionsScroll, backdrop,
          episodes, episodesEmpty, episodesProgress, episodesTitle, facts, favoriteButton,
          listButton, meta, overview, playButton, playHint, poster, seasons, secondaryButton,
          seriesLabel, seriesSection, binding_state, synopsis, synopsisBlock, tagline, title,
          togetherButton);
    }
    // Reached only by a break; getResourceName turns the remembered id into a package:type/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of inflate and bind see it without a declared throws
    // clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
