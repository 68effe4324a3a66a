/*
 * Gives typed, final references to the views of the requests layout, so callers read fields
 * instead of repeating id lookups. Both inflate methods end in bind, and so can a caller holding
 * an already inflated tree. bind finds each required child in a fixed order and stops with an
 * exception at the first one absent. The nav and state children are wrapped in their own binding
 * objects rather than kept as plain views.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;

/**
 * Instances come only from bind, because the constructor is private, and the layout root must be a
 * FrameLayout or the cast in bind fails.
 */
public final class ActivityRequestsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView accountNote;

  @NonNull
  public final TextView boardEmpty;

  @NonNull
  public final LinearLayout boardList;

  @NonNull
  public final LinearLayout boardPanel;

  @NonNull
  public final TextView formMessage;

  @NonNull
  public final LinearLayout formPanel;

  @NonNull
  public final Button kindMovie;

  @NonNull
  public final Button kindSeries;

  @NonNull
  public final TextView mineCount;

  @NonNull
  public final TextView mineEmpty;

  @NonNull
  public final LinearLayout mineList;

  @NonNull
  public final LinearLayout minePanel;

  /**
   * A nested binding built from the child with the nav id, giving typed access to that child's own
   * views; state below is built the same way.
   */
  @NonNull
  public final ViewNavBinding nav;

  @NonNull
  public final EditText reqNotes;

  @NonNull
  public final EditText reqTitle;

  @NonNull
  public final EditText reqYear;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final ViewStateBinding state;

  @NonNull
  public final Button submit;

  private ActivityRequestsBinding(@NonNull FrameLayout rootView, @NonNull TextView accountNote,
      @NonNull TextView boardEmpty, @NonNull LinearLayout boardList,
      @NonNull LinearLayout boardPanel, @NonNull TextView formMessage,
      @NonNull LinearLayout formPanel, @NonNull Button kindMovie, @NonNull Button kindSeries,
      @NonNull TextView mineCount, @NonNull TextView mineEmpty, @NonNull LinearLayout mineList,
      @NonNull LinearLayout minePanel, @NonNull ViewNavBinding nav, @NonNull EditText reqNotes,
      @NonNull EditText reqTitle, @NonNull EditText reqYear, @NonNull ScrollView scroll,
      @NonNull ViewStateBinding state, @NonNull Button submit) {
    this.rootView = rootView;
    this.accountNote = accountNote;
    this.boardEmpty = boardEmpty;
    this.boardList = boardList;
    this.boardPanel = boardPanel;
    this.formMessage = formMessage;
    this.formPanel = formPanel;
    this.kindMovie = kindMovie;
    this.kindSeries = kindSeries;
    this.mineCount = mineCount;
    this.mineEmpty = mineEmpty;
    this.mineList = mineList;
    this.minePanel = minePanel;
    this.nav = nav;
    this.reqNotes = reqNotes;
    this.reqTitle = reqTitle;
    this.reqYear = reqYear;
    this.scroll = scroll;
    this.state = state;
    this.submit = submit;
  }

  /**
   * Narrows ViewBinding's return type to FrameLayout, which matches the cast bind applies before
   * construction.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is attached nowhere and gets no layout params from a
   * container.
   */
  @NonNull
  public static ActivityRequestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since the root is added to it directly.
   */
  @NonNull
  public static ActivityRequestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater returns the layout's own root rather than
    // the parent, and bind runs on the right view; a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_requests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding only when every required child is found under rootView, and otherwise
   * throws a NullPointerException naming the first missing id.
   */
  @NonNull
  public static ActivityRequestsBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break out of the labelled block it still holds the
    // failing id. For example, if only reqYear is absent, the block breaks with id equal to
    // R.id.reqYear, and scroll, state and submit are never searched.
    int id;
    missingId: {
      id = R.id.accountNote;
      TextView accountNote = ViewBindings.findChildViewById(rootView, id);
      if (accountNote == null) {
        break missingId;
      }

      id = R.id.boardEmpty;
      TextView boardEmpty = ViewBindings.findChildViewById(rootView, id);
      if (boardEmpty == null) {
        break missingId;
      }

      id = R.id.boardList;
      LinearLayout boardList = ViewBindings.findChildViewById(rootView, id);
      if (boardList == null) {
        break missingId;
      }

      id = R.id.boardPanel;
      LinearLayout boardPanel = ViewBindings.findChildViewById(rootView, id);
      if (boardPanel == null) {
        break missingId;
      }

      id = R.id.formMessage;
      TextView formMessage = ViewBindings.findChildViewById(rootView, id);
      if (formMessage == null) {
        break missingId;
      }

      id = R.id.formPanel;
      LinearLayout formPanel = ViewBindings.findChildViewById(rootView, id);
      if (formPanel == null) {
        break missingId;
      }

      id = R.id.kindMovie;
      Button kindMovie = ViewBindings.findChildViewById(rootView, id);
      if (kindMovie == null) {
        break missingId;
      }

      id = R.id.kindSeries;
      Button kindSeries = ViewBindings.findChildViewById(rootView, id);
      if (kindSeries == null) {
        break missingId;
      }

      id = R.id.mineCount;
      TextView mineCount = ViewBindings.findChildViewById(rootView, id);
      if (mineCount == null) {
        break missingId;
      }

      id = R.id.mineEmpty;
      TextView mineEmpty = ViewBindings.findChildViewById(rootView, id);
      if (mineEmpty == null) {
        break missingId;
      }

      id = R.id.mineList;
      LinearLayout mineList = ViewBindings.findChildViewById(rootView, id);
      if (mineList == null) {
        break missingId;
      }

      id = R.id.minePanel;
      LinearLayout minePanel = ViewBindings.findChildViewById(rootView, id);
      if (minePanel == null) {
        break missingId;
      }

      id = R.id.nav;
      View nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }
      // Wrapped only after the null check, so ViewNavBinding.bind is never handed a missing view.
      ViewNavBinding binding_nav = ViewNavBinding.bind(nav);

      id = R.id.reqNotes;
      EditText reqNotes = ViewBindings.findChildViewById(rootView, id);
      if (reqNotes == null) {
        break missingId;
      }

      id = R.id.reqTitle;
      EditText reqTitle = ViewBindings.findChildViewById(rootView, id);
      if (reqTitle == null) {
        break missingId;
      }

      id = R.id.reqYear;
      EditText reqYear = ViewBindings.findChildViewById(rootView, id);
      if (reqYear == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.state;
      View state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }
      ViewStateBinding binding_state = ViewStateBinding.bind(state);

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new ActivityRequestsBinding((FrameLayout) rootView, accountNote, boardEmpty, boardList,
          boardPanel, formMessage, formPanel, kindMovie, kindSeries, mineCount, mineEmpty, mineList,
          minePanel, binding_nav, reqNotes, reqTitle, reqYear, scroll, binding_state, submit);
    }
    // Turns the numeric id into its resource name, in package:type/entry form, so the message ends
    // in id/reqYear for the example above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
