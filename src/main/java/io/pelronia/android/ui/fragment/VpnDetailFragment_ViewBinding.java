/*
 * Wires a VpnDetailFragment to its layout. Eight views are found by ID and stored in its fields,
 * and the change button's clicks are routed to onChangeButtonClick. The button's view is also kept
 * here, so unbind can both null the fragment's fields and detach the click listener. unbind may
 * run once, and a second call throws.
 */
package io.pelronia.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.pelronia.android.R;
import io.pelronia.android.view.CircleImageView;

public class VpnDetailFragment_ViewBinding implements Unbinder {
    private VpnDetailFragment target;

    private View changeButtonView;

    public VpnDetailFragment_ViewBinding(final VpnDetailFragment target, View source) {
        this.target = target;

        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextView'", TextView.class);
        target.hintTextView = Utils.findRequiredViewAsType(source, R.id.hint_textview, "field 'hintTextView'", TextView.class);
        target.flagImageView = Utils.findRequiredViewAsType(source, R.id.flag_imagview, "field 'flagImageView'", CircleImageView.class);
        target.vpnNameTextView = Utils.findRequiredViewAsType(source, R.id.vpn_name_textview, "field 'vpnNameTextView'", TextView.class);
        // One lookup serves both the field and the click method, which is why the message names
        // both.
        View view = Utils.findRequiredView(source, R.id.change_button, "field 'changeButton' and method 'onChangeButtonClick'");
        target.changeButton = Utils.castView(view, R.id.change_button, "field 'changeButton'", Button.class);
        changeButtonView = view;
        // ButterKnife's debouncing listener ignores further clicks until the main thread has
        // handled the first one, so a rapid double tap reaches onChangeButtonClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onChangeButtonClick();
            }
        });
        target.statusImageView = Utils.findRequiredViewAsType(source, R.id.status_imageview, "field 'statusImageView'", ImageView.class);
        target.myIpTextView = Utils.findRequiredViewAsType(source, R.id.my_ip_textview, "field 'myIpTextView'", TextView.class);
        target.connectButton = Utils.findRequiredViewAsType(source, R.id.connect_button, "field 'connectButton'", Button.class);
    }

    @Override
    public void unbind() {
        VpnDetailFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.titleTextView = null;
            target.hintTextView = null;
            target.flagImageView = null;
            target.vpnNameTextView = null;
            target.changeButton = null;
            target.statusImageView = null;
            target.myIpTextView = null;
            target.connectButton = null;

            // Removing the listener drops the reference to the fragment that the button's view
            // would otherwise keep through it.
            changeButtonView.setOnClickListener(null);
            changeButtonView = null;
        }
    }
}
