/*
 * Gives typed access to the item_card_poster layout, whose LinearLayout root is also the card. The
 * inflate overloads inflate it and pass the root to bind. bind resolves the seven required
 * children in a fixed order and returns the holder only when all of them exist. Otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ItemCardPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout artwork;

  /**
   * This is the same LinearLayout as rootView, exposed under a second name so callers can address
   * the root as the card.
   */
  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView fallbackTitle;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView watched;

  private ItemCardPosterBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout artwork,
      @NonNull LinearLayout card, @NonNull TextView fallbackTitle, @NonNull ImageView image,
      @NonNull ProgressBar progress, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull ImageView watched) {
    this.rootView = rootView;
    this.artwork = artwork;
    this.card = card;
    this.fallbackTitle = fallbackTitle;
    this.image = image;
    this.progress = progress;
    this.subtitle = subtitle;
    this.title = title;
    this.watched = watched;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardPosterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must place getRoot() in a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done by the addView below, so
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_card_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardPosterBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id first, so a break reaches the shared throw with the id that
    // failed. If image and watched are both missing, image is checked first and the message names
    // image.
    missingId: {
      id = R.id.artwork;
      FrameLayout artwork = ViewBindings.findChildViewById(rootView, id);
      if (artwork == null) {
        break missingId;
      }

      // The card is the root, which findChildViewById does not search, so it is cast instead.
      // Because this runs after the artwork check, a missing artwork is reported before a root of
      // the wrong type raises ClassCastException.
      LinearLayout card = (LinearLayout) rootView;

      id = R.id.fallbackTitle;
      TextView fallbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (fallbackTitle == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.watched;
      ImageView watched = ViewBindings.findChildViewById(rootView, id);
      if (watched == null) {
        break missingId;
      }

      return new ItemCardPosterBinding((LinearLayout) rootView, artwork, card, fallbackTitle, image,
          progress, subtitle, title, watched);
    }
    // The int id is turned into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
