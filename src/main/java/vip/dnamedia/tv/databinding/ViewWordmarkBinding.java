/*
 * Binds the wordmark layout, which has two text views and an image under a LinearLayout root. It
 * is either inflated on its own or bound from an existing view, as ViewNavBinding does for its
 * nested wordmark. bind looks up each child by id and builds the instance only when all three
 * exist.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

public final class ViewWordmarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wordmarkDna;

  @NonNull
  public final ImageView wordmarkMark;

  @NonNull
  public final TextView wordmarkMedia;

  private ViewWordmarkBinding(@NonNull LinearLayout rootView, @NonNull TextView wordmarkDna,
      @NonNull ImageView wordmarkMark, @NonNull TextView wordmarkMedia) {
    this.rootView = rootView;
    this.wordmarkDna = wordmarkDna;
    this.wordmarkMark = wordmarkMark;
    this.wordmarkMedia = wordmarkMedia;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWordmarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is not attached and has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWordmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_wordmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWordmarkBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // Children are checked in the order wordmarkDna, wordmarkMark, wordmarkMedia; if only
    // wordmarkMark is absent, id is R.id.wordmarkMark at the break, and that name goes into the
    // message.
    missingId: {
      id = R.id.wordmarkDna;
      TextView wordmarkDna = ViewBindings.findChildViewById(rootView, id);
      if (wordmarkDna == null) {
        break missingId;
      }

      id = R.id.wordmarkMark;
      ImageView wordmarkMark = ViewBindings.findChildViewById(rootView, id);
      if (wordmarkMark == null) {
        break missingId;
      }

      id = R.id.wordmarkMedia;
      TextView wordmarkMedia = ViewBindings.findChildViewById(rootView, id);
      if (wordmarkMedia == null) {
        break missingId;
      }

      return new ViewWordmarkBinding((LinearLayout) rootView, wordmarkDna, wordmarkMark,
          wordmarkMedia);
    }
    // Reached only through a break; getResourceName turns the int id into its package:type/entry
    // name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
