/*
 * Wraps the views of the player layout in typed fields, so callers can reach them without looking
 * each one up again. inflate inflates activity_player and passes the root to bind, or a caller can
 * pass an existing root to bind directly. bind searches below the root for twenty-three views in a
 * fixed order. The twenty-fourth field, playerRoot, is not looked up: it is the root itself, cast
 * to FrameLayout partway through the sequence. If any lookup finds nothing, bind throws a
 * NullPointerException that names that id, so a returned binding has all its fields set.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;
import vip.dnamedia.tv.ui.HelixLoaderView;

/**
 * Binds R.layout.activity_player: the video, its controls overlay (each control a labelled
 * Button), the error panel and the room lines. All fields are non-null in any instance, since bind
 * throws on the first view it cannot find.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. It is the same object as playerRoot, because both come
   * from casting the one root view.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * There are nine Button fields, btnAudio through btnTogether, and each one is required; a
   * missing button stops bind.
   */
  @NonNull
  public final Button btnAudio;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnForward;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnPlayPause;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final Button btnRewind;

  @NonNull
  public final Button btnSubtitles;

  @NonNull
  public final Button btnTogether;

  /**
   * buffering is a HelixLoaderView, so a view of another class with this id fails the cast in
   * bind.
   */
  @NonNull
  public final HelixLoaderView buffering;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final TextView duration;

  @NonNull
  public final LinearLayout errorPanel;

  @NonNull
  public final TextView errorText;

  /**
   * Public alias of the root. It lets callers treat the root as a FrameLayout without calling
   * getRoot.
   */
  @NonNull
  public final FrameLayout playerRoot;

  @NonNull
  public final TextView playerSubtitle;

  @NonNull
  public final TextView playerTitle;

  /**
   * playerView is typed as a media3 PlayerView; a view of another class with this id fails the
   * cast in bind.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView position;

  @NonNull
  public final TextView roomStatus;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView seekToast;

  @NonNull
  public final TextView streamInfo;

  @NonNull
  public final TextView ticker;

  /**
   * The constructor is private, so bind is the only way to create an instance; it receives
   * rootView and playerRoot as the same reference.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull Button btnAudio,
      @NonNull Button btnBack, @NonNull Button btnForward, @NonNull Button btnNext,
      @NonNull Button btnPlayPause, @NonNull Button btnRetry, @NonNull Button btnRewind,
      @NonNull Button btnSubtitles, @NonNull Button btnTogether, @NonNull HelixLoaderView buffering,
      @NonNull LinearLayout controls, @NonNull TextView duration, @NonNull LinearLayout errorPanel,
      @NonNull TextView errorText, @NonNull FrameLayout playerRoot,
      @NonNull TextView playerSubtitle, @NonNull TextView playerTitle,
      @NonNull PlayerView playerView, @NonNull TextView position, @NonNull TextView roomStatus,
      @NonNull SeekBar seekBar, @NonNull TextView seekToast, @NonNull TextView streamInfo,
      @NonNull TextView ticker) {
    this.rootView = rootView;
    this.btnAudio = btnAudio;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnNext = btnNext;
    this.btnPlayPause = btnPlayPause;
    this.btnRetry = btnRetry;
    this.btnRewind = btnRewind;
    this.btnSubtitles = btnSubtitles;
    this.btnTogether = btnTogether;
    this.buffering = buffering;
    this.controls = controls;
    this.duration = duration;
    this.errorPanel = errorPanel;
    this.errorText = errorText;
    this.playerRoot = playerRoot;
    this.playerSubtitle = playerSubtitle;
    this.playerTitle = playerTitle;
    this.playerView = playerView;
    this.position = position;
    this.roomStatus = roomStatus;
    this.seekBar = seekBar;
    this.seekToast = seekToast;
    this.streamInfo = streamInfo;
    this.ticker = ticker;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached, and the root's layout_ attributes are not turned into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // attachToParent adds the finished root to parent; when it is false, the caller places the
    // root itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      // Lookups run in field order, which decides which id is named. If both btnAudio and ticker
      // are missing, only btnAudio is reported.
      id = R.id.btnAudio;
      Button btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnForward;
      Button btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      // A view of another class with this id throws ClassCastException at the assignment, not the
      // missing-view exception.
      Button btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnRewind;
      Button btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      Button btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.btnTogether;
      Button btnTogether = ViewBindings.findChildViewById(rootView, id);
      if (btnTogether == null) {
        break missingId;
      }

      id = R.id.buffering;
      HelixLoaderView buffering = ViewBindings.findChildViewById(rootView, id);
      if (buffering == null) {
        break missingId;
      }

      id = R.id.controls;
      // controls is required as a LinearLayout; a ViewGroup of another kind with this id fails the
      // cast.
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.errorPanel;
      LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
      if (errorPanel == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      // playerRoot is the root itself, so it is cast rather than looked up.
      FrameLayout playerRoot = (FrameLayout) rootView;

      // The playerRoot cast comes before this lookup. So a root that is not a FrameLayout throws
      // ClassCastException before playerSubtitle and the views after it are checked, while a
      // missing view earlier in the list is still reported by name.
      id = R.id.playerSubtitle;
      TextView playerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (playerSubtitle == null) {
        break missingId;
      }

      id = R.id.playerTitle;
      TextView playerTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerTitle == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.roomStatus;
      TextView roomStatus = ViewBindings.findChildViewById(rootView, id);
      if (roomStatus == null) {
        break missingId;
      }

      id = R.id.seekBar;
      // seekBar must be an android.widget.SeekBar or a subclass of it.
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seekToast;
      TextView seekToast = ViewBindings.findChildViewById(rootView, id);
      if (seekToast == null) {
        break missingId;
      }

      id = R.id.streamInfo;
      TextView streamInfo = ViewBindings.findChildViewById(rootView, id);
      if (streamInfo == null) {
        break missingId;
      }

      id = R.id.ticker;
      // ticker is the last lookup, so reaching the return means all twenty-three lookups
      // succeeded.
      TextView ticker = ViewBindings.findChildViewById(rootView, id);
      if (ticker == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_player's root is not a FrameLayout.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnAudio, btnBack, btnForward,
          btnNext, btnPlayPause, btnRetry, btnRewind, btnSubtitles, btnTogether, buffering,
          controls, duration, errorPanel, errorText, playerRoot, playerSubtitle, playerTitle,
          playerView, position, roomStatus, seekBar, seekToast, streamInfo, ticker);
    }
    // Reached only through a break, with id still set to the missing view. getResourceName gives a
    // name of the form package:id/ticker.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than null being returned, so a caller never receives
    // a binding with some fields unfilled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
