/*
 * Gives typed references to the views of the room layout: poster and backdrop images, chat list
 * and input, a people list, a set of buttons and several text labels. Both inflate methods hand
 * the inflated root to bind, which looks up each required child in alphabetical order of its id
 * and builds the binding only when all are found. The state child is wrapped in its own binding,
 * and every field is final and set once in the private constructor.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Created only by bind; the root of the inflated layout must be a FrameLayout.
 */
public final class ActivityRoomBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actions;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final LinearLayout chat;

  @NonNull
  public final EditText chatInput;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final TextView hint;

  @NonNull
  public final Button leave;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView meta;

  @NonNull
  public final LinearLayout people;

  @NonNull
  public final TextView peopleTitle;

  @NonNull
  public final Button pick;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final Button primary;

  @NonNull
  public final Button quick1;

  @NonNull
  public final Button quick2;

  @NonNull
  public final Button quick3;

  @NonNull
  public final Button ready;

  @NonNull
  public final Button send;

  /**
   * A nested binding over the child with the state id, not the view itself.
   */
  @NonNull
  public final ViewStateBinding state;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView upNext;

  @NonNull
  public final TextView upNextLabel;

  /**
   * Parameters follow the alphabetical order of the ids, the same order bind searches and passes
   * them in. A new view therefore needs a field, a parameter, an assignment and a lookup, all in
   * matching positions, or arguments of the same type can be silently swapped.
   */
  private ActivityRoomBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actions,
      @NonNull ImageView backdrop, @NonNull LinearLayout chat, @NonNull EditText chatInput,
      @NonNull TextView codeLabel, @NonNull TextView hint, @NonNull Button leave,
      @NonNull TextView message, @NonNull TextView meta, @NonNull LinearLayout people,
      @NonNull TextView peopleTitle, @NonNull Button pick, @NonNull ImageView poster,
      @NonNull Button primary, @NonNull Button quick1, @NonNull Button quick2,
      @NonNull Button quick3, @NonNull Button ready, @NonNull Button send,
      @NonNull ViewStateBinding state, @NonNull TextView status, @NonNull TextView title,
      @NonNull TextView upNext, @NonNull TextView upNextLabel) {
    this.rootView = rootView;
    this.actions = actions;
    this.backdrop = backdrop;
    this.chat = chat;
    this.chatInput = chatInput;
    this.codeLabel = codeLabel;
    this.hint = hint;
    this.leave = leave;
    this.message = message;
    this.meta = meta;
    this.people = people;
    this.peopleTitle = peopleTitle;
    this.pick = pick;
    this.poster = poster;
    this.primary = primary;
    this.quick1 = quick1;
    this.quick2 = quick2;
    this.quick3 = quick3;
    this.ready = ready;
    this.send = send;
    this.state = state;
    this.status = status;
    this.title = title;
    this.upNext = upNext;
    this.upNextLabel = upNextLabel;
  }

  /**
   * Returns FrameLayout instead of View, matching the cast made in bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static ActivityRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent true fails at addView, so attaching requires a real parent.
   */
  @NonNull
  public static ActivityRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root itself; attaching, when asked, is
    // done by hand just below.
    View root = inflater.inflate(R.layout.activity_room, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches rootView's descendants for each id, stopping at the first that is absent; on success
   * every field of the result is non-null.
   */
  @NonNull
  public static ActivityRoomBinding bind(@NonNull View rootView) {
    // Records the id being looked up, so the code after the labelled block knows which view was
    // missing. If chat and send were both absent, only chat would be reported, because the search
    // stops at the first failure in alphabetical order.
    int id;
    missingId: {
      id = R.id.actions;
      LinearLayout actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.chat;
      LinearLayout chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chatInput;
      EditText chatInput = ViewBindings.findChildViewById(rootView, id);
      if (chatInput == null) {
        break missingId;
      }

      id = R.id.codeLabel;
      TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
      if (codeLabel == null) {
        break missingId;
      }

      id = R.id.hint;
      TextView hint = ViewBindings.findChildViewById(rootView, id);
      if (hint == null) {
        break missingId;
      }

      id = R.id.leave;
      Button leave = ViewBindings.findChildViewById(rootView, id);
      if (leave == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.people;
      LinearLayout people = ViewBindings.findChildViewById(rootView, id);
      if (people == null) {
        break missingId;
      }

      id = R.id.peopleTitle;
      TextView peopleTitle = ViewBindings.findChildViewById(rootView, id);
      if (peopleTitle == null) {
        break missingId;
      }

      id = R.id.pick;
      Button pick = ViewBindings.findChildViewById(rootView, id);
      if (pick == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.primary;
      Button primary = ViewBindings.findChildViewById(rootView, id);
      if (primary == null) {
        break missingId;
      }

      id = R.id.quick1;
      Button quick1 = ViewBindings.findChildViewById(rootView, id);
      if (quick1 == null) {
        break missingId;
      }

      id = R.id.quick2;
      Button quick2 = ViewBindings.findChildViewById(rootView, id);
      if (quick2 == null) {
        break missingId;
      }

      id = R.id.quick3;
      Button quick3 = ViewBindings.findChildViewById(rootView, id);
      if (quick3 == null) {
        break missingId;
      }

      id = R.id.ready;
      Button ready = ViewBindings.findChildViewById(rootView, id);
      if (ready == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      // Bound only after state is confirmed present, so ViewStateBinding.bind always receives a
      // real view.
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.upNext;
      TextView upNext = ViewBindings.findChildViewById(rootView, id);
      if (upNext == null) {
        break missingId;
      }

      id = R.id.upNextLabel;
      TextView upNextLabel = ViewBindings.findChildViewById(rootView, id);
      if (upNextLabel == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityRoomBinding((FrameLayout) rootView, actions, backdrop, chat, chatInput,
          codeLabel, hint, leave, message, meta, people, peopleTitle, pick, poster, primary,
          quick1, quick2, quick3, ready, send, binding_state, status, title, upNext, upNextLabel);
    }
    // Reached only by a break, with id holding the missing view's id, which is turned into its
    // package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views surface as this exception at bind time rather than as null fields later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
