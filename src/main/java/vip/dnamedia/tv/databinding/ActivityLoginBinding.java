/*
 * Wraps the views of the sign-in layout in typed fields, so callers can reach them without looking
 * each one up again. inflate inflates activity_login and passes the root to bind, which searches
 * below the root for eleven required views, one after another. Only when all eleven are found does
 * bind build the object from them and the root cast to FrameLayout. If any view is absent, no
 * binding is returned. Instead bind throws a NullPointerException naming the first id it missed,
 * so a caller never receives a binding with some fields unfilled.
 */
package vip.dnamedia.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.dnamedia.tv.R;
import vip.dnamedia.tv.ui.HelixLoaderView;

/**
 * Binds R.layout.activity_login: two cross-fading backdrops, the brand column and the sign-in
 * form. All fields are non-null in any instance, since bind throws on the first view it cannot
 * find.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot, which narrows the View return type of ViewBinding to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * backdropA and backdropB are two separate required views; bind fails if either one is missing.
   */
  @NonNull
  public final ImageView backdropA;

  @NonNull
  public final ImageView backdropB;

  @NonNull
  public final LinearLayout brand;

  @NonNull
  public final EditText email;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout form;

  @NonNull
  public final EditText password;

  @NonNull
  public final HelixLoaderView progress;

  @NonNull
  public final Button signIn;

  @NonNull
  public final ImageButton togglePassword;

  @NonNull
  public final TextView version;

  /**
   * The constructor is private, so bind is the only way to create an instance, and bind has
   * already checked every argument.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull ImageView backdropA,
      @NonNull ImageView backdropB, @NonNull LinearLayout brand, @NonNull EditText email,
      @NonNull TextView error, @NonNull LinearLayout form, @NonNull EditText password,
      @NonNull HelixLoaderView progress, @NonNull Button signIn,
      @NonNull ImageButton togglePassword, @NonNull TextView version) {
    this.rootView = rootView;
    this.backdropA = backdropA;
    this.backdropB = backdropB;
    this.brand = brand;
    this.email = email;
    this.error = error;
    this.form = form;
    this.password = password;
    this.progress = progress;
    this.signIn = signIn;
    this.togglePassword = togglePassword;
    this.version = version;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached, and the root's layout_ attributes are not turned into
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and attached only on request; a null parent then throws.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent adds the finished root to parent; when it is false, the caller places the
    // root itself.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the view that was missing.
    missingId: {
      // Lookups run in field order, so if both backdrops are missing, the message names only
      // backdropA.
      id = R.id.backdropA;
      ImageView backdropA = ViewBindings.findChildViewById(rootView, id);
      if (backdropA == null) {
        break missingId;
      }

      id = R.id.backdropB;
      ImageView backdropB = ViewBindings.findChildViewById(rootView, id);
      if (backdropB == null) {
        break missingId;
      }

      id = R.id.brand;
      LinearLayout brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.email;
      // email and password must both be EditText or a subclass of it; a view of any other class
      // with this id fails the cast here.
      EditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.progress;
      // progress must be a HelixLoaderView or a subclass of it; a view of another class with this
      // id throws ClassCastException at this assignment.
      HelixLoaderView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.signIn;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.togglePassword;
      // togglePassword is looked up as an ImageButton, so a plain Button with this id fails the
      // cast.
      ImageButton togglePassword = ViewBindings.findChildViewById(rootView, id);
      if (togglePassword == null) {
        break missingId;
      }

      id = R.id.version;
      // version is the last lookup, so reaching the return means all eleven views were found.
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_login's root is not a FrameLayout.
      return new ActivityLoginBinding((FrameLayout) rootView, backdropA, backdropB, brand, email,
          error, form, password, progress, signIn, togglePassword, version);
    }
    // Reached only through a break, with id still set to the view that was missing.
    // getResourceName turns it into a name of the form package:id/version.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is joined with concat, and a NullPointerException is thrown rather than null
    // being returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
