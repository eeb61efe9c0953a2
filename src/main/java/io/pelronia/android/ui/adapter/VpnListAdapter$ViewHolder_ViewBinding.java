/*
 * Connects a VpnListAdapter.ViewHolder to the views of one inflated item layout, and later lets go
 * of them. The constructor looks up six views by ID and stores them in the holder's fields, and
 * unbind sets those fields back to null. The two are meant to run in that order, once each,
 * because a second unbind throws.
 */
package io.pelronia.android.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.pelronia.android.R;
import io.pelronia.android.view.CheckableImageView;
import io.pelronia.android.view.CircleImageView;

public class VpnListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private VpnListAdapter.ViewHolder target;

    public VpnListAdapter$ViewHolder_ViewBinding(VpnListAdapter.ViewHolder target, View source) {
        this.target = target;

        // itemMainView stays a plain View, so only its presence is checked. The other five views
        // are also cast, and a missing or mistyped view throws with the quoted field name in its
        // message.
        target.itemMainView = Utils.findRequiredView(source, R.id.item_main, "field 'itemMainView'");
        target.flagImageView = Utils.findRequiredViewAsType(source, R.id.flag_imagview, "field 'flagImageView'", CircleImageView.class);
        target.vpnNameTextView = Utils.findRequiredViewAsType(source, R.id.vpn_name_textview, "field 'vpnNameTextView'", TextView.class);
        target.vpnPingTextView = Utils.findRequiredViewAsType(source, R.id.vpn_ping_textview, "field 'vpnPingTextView'", TextView.class);
        target.selectButton = Utils.findRequiredViewAsType(source, R.id.select_button, "field 'selectButton'", Button.class);
        target.tagButton = Utils.findRequiredViewAsType(source, R.id.tag_button, "field 'tagButton'", CheckableImageView.class);
    }

    @Override
    public void unbind() {
        VpnListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.itemMainView = null;
        target.flagImageView = null;
        target.vpnNameTextView = null;
        target.vpnPingTextView = null;
        target.selectButton = null;
        target.tagButton = null;
    }
}
