/*
 * Binds a state overlay layout whose FrameLayout root holds a HelixLoaderView progress indicator,
 * a message text, an error group and two buttons. inflate builds R.layout.view_state and hands the
 * root to bind. bind finds each child by id and returns them all as non-null fields, or throws
 * naming the first one it could not find. The root is exposed both as getRoot() and as stateRoot.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;
import vip.dnamedia.tv.ui.HelixLoaderView;

public final class ViewStateBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout stateErrorGroup;

  @NonNull
  public final TextView stateMessage;

  /**
   * Typed as HelixLoaderView, so the layout must declare that view class under this id; the
   * generic lookup does not check the type, and a different class throws ClassCastException when
   * assigned in bind.
   */
  @NonNull
  public final HelixLoaderView stateProgress;

  @NonNull
  public final Button stateRetry;

  @NonNull
  public final FrameLayout stateRoot;

  @NonNull
  public final Button stateSecondary;

  private ViewStateBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout stateErrorGroup,
      @NonNull TextView stateMessage, @NonNull HelixLoaderView stateProgress,
      @NonNull Button stateRetry, @NonNull FrameLayout stateRoot, @NonNull Button stateSecondary) {
    this.rootView = rootView;
    this.stateErrorGroup = stateErrorGroup;
    this.stateMessage = stateMessage;
    this.stateProgress = stateProgress;
    this.stateRetry = stateRetry;
    this.stateRoot = stateRoot;
    this.stateSecondary = stateSecondary;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attachment is done by hand after inflation, so attachToParent true requires parent to be
    // non-null.
    View root = inflater.inflate(R.layout.view_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStateBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    // The order is stateErrorGroup, stateMessage, stateProgress, stateRetry, stateSecondary; the
    // first missing id in that order is the one left in id when the break lands.
    missingId: {
      id = R.id.stateErrorGroup;
      LinearLayout stateErrorGroup = ViewBindings.findChildViewById(rootView, id);
      if (stateErrorGroup == null) {
        break missingId;
      }

      id = R.id.stateMessage;
      TextView stateMessage = ViewBindings.findChildViewById(rootView, id);
      if (stateMessage == null) {
        break missingId;
      }

      id = R.id.stateProgress;
      HelixLoaderView stateProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateProgress == null) {
        break missingId;
      }

      id = R.id.stateRetry;
      Button stateRetry = ViewBindings.findChildViewById(rootView, id);
      if (stateRetry == null) {
        break missingId;
      }

      // The root cast sits between the lookups, so a missing stateErrorGroup through stateRetry is
      // reported before a non-FrameLayout root would throw, while stateSecondary is checked only
      // after the cast.
      FrameLayout stateRoot = (FrameLayout) rootView;

      id = R.id.stateSecondary;
      Button stateSecondary = ViewBindings.findChildViewById(rootView, id);
      if (stateSecondary == null) {
        break missingId;
      }

      return new ViewStateBinding((FrameLayout) rootView, stateErrorGroup, stateMessage,
          stateProgress, stateRetry, stateRoot, stateSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
