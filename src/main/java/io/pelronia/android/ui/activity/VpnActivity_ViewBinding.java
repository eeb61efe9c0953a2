/*
 * Connects VpnActivity to its layout for ButterKnife. The constructor finds the two info text
 * views and the pager by id and stores them in the activity's fields. It also attaches debounced
 * click listeners that call logout and openSetting. A required lookup throws if the id is missing
 * from the layout. unbind clears these fields and listeners and can run only once.
 */
package io.pelronia.android.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.robohorse.pagerbullet.PagerBullet;

import io.pelronia.android.R;

public class VpnActivity_ViewBinding implements Unbinder {
  private VpnActivity target;

  /**
   * The clicked views are kept so that unbind can remove their listeners.
   */
  private View logoutView;

  private View settingView;

  @UiThread
  public VpnActivity_ViewBinding(final VpnActivity target, View source) {
    this.target = target;

    View view;
    target.mInfoEmailTextView = Utils.findRequiredViewAsType(source, R.id.info_email_textview, "field 'mInfoEmailTextView'", TextView.class);
    target.mInfoTypeTextView = Utils.findRequiredViewAsType(source, R.id.info_type_textview, "field 'mInfoTypeTextView'", TextView.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", PagerBullet.class);
    view = Utils.findRequiredView(source, R.id.logout_button, "method 'logout'");
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.logout();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_button, "method 'openSetting'");
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openSetting();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VpnActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws here before touching any
    // field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInfoEmailTextView = null;
    target.mInfoTypeTextView = null;
    target.mViewPager = null;

    logoutView.setOnClickListener(null);
    logoutView = null;
    settingView.setOnClickListener(null);
    settingView = null;
  }
}
