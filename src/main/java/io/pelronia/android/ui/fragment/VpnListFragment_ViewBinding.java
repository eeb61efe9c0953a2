/*
 * Connects a VpnListFragment to its layout by finding four views by ID, casting each one to its
 * field's type and storing it. A missing or mistyped view throws with the quoted field name in its
 * message. unbind nulls those fields, so fragment code that runs after onDestroyView sees null
 * views. A second unbind throws.
 */
package io.pelronia.android.ui.fragment;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.pelronia.android.R;

public class VpnListFragment_ViewBinding implements Unbinder {
    private VpnListFragment target;

    public VpnListFragment_ViewBinding(VpnListFragment target, View source) {
        this.target = target;

        target.vpnListRecyclerView = Utils.findRequiredViewAsType(source, R.id.vpn_list_recyclerview, "field 'vpnListRecyclerView'", RecyclerView.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextView'", TextView.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
        target.mSortSpinner = Utils.findRequiredViewAsType(source, R.id.sort_spinner, "field 'mSortSpinner'", Spinner.class);
    }

    @Override
    public void unbind() {
        VpnListFragment target = this.target;
        // target doubles as the bound flag: it is null once unbind has run.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vpnListRecyclerView = null;
        target.titleTextView = null;
        target.mSwipeRefreshLayout = null;
        target.mSortSpinner = null;
    }
}
