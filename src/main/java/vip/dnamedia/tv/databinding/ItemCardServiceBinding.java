/*
 * Gives typed access to the item_card_service layout, whose LinearLayout root is also the card.
 * The inflate overloads inflate it and pass the root to bind. bind resolves the five required
 * children in a fixed order and returns the holder only when all five exist. Otherwise it throws a
 * NullPointerException naming the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ItemCardServiceBinding implements ViewBinding {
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
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ItemCardServiceBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout artwork,
      @NonNull LinearLayout card, @NonNull TextView fallbackTitle, @NonNull ImageView image,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.artwork = artwork;
    this.card = card;
    this.fallbackTitle = fallbackTitle;
    this.image = image;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is done by the addView below, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_card_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardServiceBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break carries the failing id to the shared throw. If
    // fallbackTitle and subtitle are both missing, fallbackTitle is checked first and is the one
    // named.
    missingId: {
      id = R.id.artwork;
      FrameLayout artwork = ViewBindings.findChildViewById(rootView, id);
      if (artwork == null) {
        break missingId;
      }

      // findChildViewById skips the root itself, so the card is cast rather than looked up. A root
      // of another type fails here with ClassCastException once artwork has been found.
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

      return new ItemCardServiceBinding((LinearLayout) rootView, artwork, card, fallbackTitle,
          image, subtitle, title);
    }
    // The int id is turned into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
