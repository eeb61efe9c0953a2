/*
 * Connects LoginActivity's annotated fields and click handlers to the views of its layout. The
 * constructor looks up each required view by id, stores it in the activity, and sends clicks on
 * the sign-in, forgot-password and sign-up views to the matching methods. unbind reverses this
 * once, clearing the activity's fields and the click listeners.
 */
package io.pelronia.android.ui.activity;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.pelronia.android.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View emailSignInButton;

  private View forgotPasswordView;

  private View signUpView;

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw if the id is missing from the layout or the view has another
    // type; the string names the field in that error.
    target.mEmailView = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmailView'", AutoCompleteTextView.class);
    target.mPasswordView = Utils.findRequiredViewAsType(source, R.id.password, "field 'mPasswordView'", EditText.class);
    target.mProgressView = Utils.findRequiredView(source, R.id.login_progress, "field 'mProgressView'");
    target.mLoginFormView = Utils.findRequiredView(source, R.id.login_form, "field 'mLoginFormView'");
    view = Utils.findRequiredView(source, R.id.email_sign_in_button, "method 'attemptLogin'");
    emailSignInButton = view;
    // DebouncingOnClickListener filters quick repeated clicks, so a fast double tap triggers one
    // attemptLogin.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.attemptLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.forgot_password_textview, "method 'forgotPasswordOnClick'");
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.forgotPasswordOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_up_textview, "method 'signUpOnClick'");
    signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.signUpOnClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind fails fast: target is cleared first, so any later call reaches this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmailView = null;
    target.mPasswordView = null;
    target.mProgressView = null;
    target.mLoginFormView = null;

    emailSignInButton.setOnClickListener(null);
    emailSignInButton = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    signUpView.setOnClickListener(null);
    signUpView = null;
  }
}
