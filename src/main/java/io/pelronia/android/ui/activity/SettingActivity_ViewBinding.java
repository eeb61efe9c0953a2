/*
 * Links SettingActivity's three switch fields and its cancel handler to the layout. The
 * constructor finds each required view by id and assigns it, then sends cancel-button clicks to
 * cancel(). unbind clears those fields and the click listener, and may run only once.
 */
package io.pelronia.android.ui.activity;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.pelronia.android.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  private View cancelButton;

  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.mUseDnsSwitch = Utils.findRequiredViewAsType(source, R.id.switch_setting_dns, "field 'mUseDnsSwitch'", Switch.class);
    target.mUseTcpSwitch = Utils.findRequiredViewAsType(source, R.id.switch_setting_use_tcp, "field 'mUseTcpSwitch'", Switch.class);
    target.mUseUdpSwitch = Utils.findRequiredViewAsType(source, R.id.switch_setting_use_udp, "field 'mUseUdpSwitch'", Switch.class);
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'cancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // target doubles as the bound flag: null means unbind already ran, so a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUseDnsSwitch = null;
    target.mUseTcpSwitch = null;
    target.mUseUdpSwitch = null;

    cancelButton.setOnClickListener(null);
    cancelButton = null;
  }
}
