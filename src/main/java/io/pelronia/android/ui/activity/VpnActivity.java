/*
 * Shows the signed-in user's email and membership above two VPN fragments, a detail fragment at
 * index 0 and a list fragment at index 1. On normal and small screens they are swipeable pages of
 * a PagerBullet; on large and xlarge screens they sit side by side in two containers. onStart
 * rebuilds the user, server list, fragments and adapter from ApiClient. If the list is null or
 * empty, an error dialog disconnects, clears stored credentials and returns to SplashActivity. VPN
 * status broadcasts go to the current detail fragment from onCreate to onDestroy, and the OpenVPN
 * service is bound only between onResume and onPause.
 */
package io.pelronia.android.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.robohorse.pagerbullet.PagerBullet;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.pelronia.android.R;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;
import io.pelronia.android.ui.fragment.VpnDetailFragment;
import io.pelronia.android.ui.fragment.VpnListFragment;

import java.util.ArrayList;

public class VpnActivity extends AppCompatActivity
        implements VpnListFragment.OnFragmentInteractionListener, VpnDetailFragment.OnFragmentInteractionListener {

    @BindView(R.id.view_pager)
    PagerBullet mViewPager;

    @BindView(R.id.info_email_textview)
    TextView mInfoEmailTextView;

    @BindView(R.id.info_type_textview)
    TextView mInfoTypeTextView;

    /**
     * Read from the launch intent in onCreate; when true, onResume moves the pager to page 0, the
     * detail page.
     */
    private boolean openDetailDirectly;

    /**
     * Set only by setupSingleFragmentLayout; it makes Back finish the activity instead of paging.
     */
    private boolean singleFragmentLayout = false;

    private ApiClient apiClient;

    private VpnPagerAdapter pagerAdapter;

    private VpnListFragment listFragment;

    private VpnDetailFragment detailFragment;

    private UserAccount user;

    private BroadcastReceiver vpnStatusReceiver;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so any use must check
     * for null first.
     */
    private IOpenVPNServiceInternal vpnService;

    /**
     * Reloaded from ApiClient on every onStart and written to the saved state bundle.
     */
    public ArrayList<ServerLocation> vpnList;

    public ServerLocation selectedVpn;

    private AlertDialog progressDialog;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };

    /**
     * Removes the stored email and password from the app's private preferences and drops the
     * logged user held by ApiClient.
     */
    private void clearCredentials() {
        SharedPreferences prefs = this.getSharedPreferences(
                "io.pelronia.android", Context.MODE_PRIVATE);
        prefs.edit().remove("io.pelronia.android.email").apply();
        prefs.edit().remove("io.pelronia.android.password").apply();

        apiClient.clearLoggedUser();
    }

    private void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void updateUserInfo() {
        if (user != null) {
            mInfoEmailTextView.setText(user.getEmail());
            mInfoTypeTextView.setText(user.getMembership());
        }
    }

    private void showEmptyListError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.some_error_occurs_vpn_list_empty);
        builder.setTitle(R.string.error);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 holds the detail fragment, because onStart adds it first in both
                // layouts.
                detailFragment = (VpnDetailFragment) pagerAdapter.getItem(0);
                detailFragment.disconnectVpn();
                // clear credentials and go back to splash
                clearCredentials();

                startActivity(new Intent(VpnActivity.this, SplashActivity.class));
                VpnActivity.this.finish();
            }
        });

        builder.create().show();
    }

    /**
     * The receiver is registered in onCreate, before onStart creates the detail fragment, so a
     * broadcast can arrive while detailFragment is still null.
     */
    private void forwardStatus(Context ctx, Intent intent) {
        if (detailFragment != null)
            detailFragment.onStatusBroadcast(ctx, intent);
    }

    /**
     * Each fragment goes into its own container through a separate committed transaction added to
     * the back stack; onBackPressed finishes the activity in this layout rather than popping them.
     */
    private void setupSingleFragmentLayout() {
        singleFragmentLayout = true;
        detailFragment = (VpnDetailFragment) pagerAdapter.getItem(0);
        listFragment = (VpnListFragment) pagerAdapter.getItem(1);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.vpn_detail_fragment_layout, detailFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentTransaction anotherFragmentTransaction = fragmentManager.beginTransaction();
        anotherFragmentTransaction.replace(R.id.vpn_list_fragment_layout, listFragment);
        anotherFragmentTransaction.addToBackStack(null);
        anotherFragmentTransaction.commit();
    }

    /**
     * Both branches first dismiss any open dialog, so showing twice never stacks two progress
     * dialogs.
     */
    private void showLogoutProgress(boolean show) {
        if (show) {
            dismissDialog(progressDialog);
            showProgressDialogById(this, R.string.loging_out, false);
        } else {
            dismissDialog(progressDialog);
        }
    }

    private void showProgressDialogById(Context ctx, @StringRes int id, boolean cancelable) {
        showProgressDialog(ctx, null, ctx.getString(id), cancelable);
    }

    private void showProgressDialog(Context ctx, String title, String message, boolean cancelable) {
        // Only one can be shown at a time
        dismissDialog(progressDialog);

        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final LayoutInflater inflater = LayoutInflater.from(ctx);
        final View dialog = inflater.inflate(R.layout.progress_dialog, null);
        builder.setView(dialog);
        TextView messageView = dialog.findViewById(R.id.message);

        if (message != null) {
            messageView.setText(message);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setCancelable(cancelable);
        // The newest dialog is kept in progressDialog so that a later dismissDialog call can close
        // it.
        progressDialog = builder.create();
        try{
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * The service call runs only while the service is bound. A RemoteException from it is passed
     * to VpnStatus.logException and not rethrown.
     */
    public void stopVpn() {
        // The connected profile is marked disconnected before the service call, so this happens
        // even when the service is not bound.
        ProfileManager.setConntectedVpnProfileDisconnected(this);

        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }


    /*
     * @implements VpnListFragment.OnFragmentInteractionListener
     */
    @Override
    public void onVpnChanged() {
        // Scrolls to page 0 with animation unless the current page already holds the detail
        // fragment.
        if (pagerAdapter != null && !(pagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof VpnDetailFragment)) {
            mViewPager.setCurrentItem(0, true);
        }

    }

    /*
     * @implements VpnDetailFragment.OnFragmentInteractionListener
     */
    @Override
    public void onChangeRequested() {
        // getCount() returns the fragment count, so with two fragments getCount() - 1 is 1, the
        // list page.
        if (pagerAdapter != null && !(pagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof VpnListFragment)) {
            mViewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
        }
    }

    @OnClick(R.id.logout_button)
    void logout() {

        showLogoutProgress(true);

        // The failure, error and success callbacks do the same work: hide progress, disconnect
        // through the detail fragment, clear credentials and finish. Local logout therefore
        // completes whatever the server answers.
        apiClient.logout(new ApiClient.ResultCallback<String>() {
            @Override
            public void onFailure(String errorString) {
                showLogoutProgress(false);

                detailFragment = (VpnDetailFragment) pagerAdapter.getItem(0);
                detailFragment.disconnectVpn();
                // clear credentials
                clearCredentials();
                VpnActivity.this.finish();
            }

            @Override
            public void onError(String errorString, Throwable throwable) {
                showLogoutProgress(false);

                detailFragment = (VpnDetailFragment) pagerAdapter.getItem(0);
                detailFragment.disconnectVpn();
                // clear credentials
                clearCredentials();
                VpnActivity.this.finish();
            }

            @Override
            public void onSuccess(String s) {
                showLogoutProgress(false);

                detailFragment = (VpnDetailFragment) pagerAdapter.getItem(0);
                detailFragment.disconnectVpn();
                // clear credentials
                clearCredentials();
                VpnActivity.this.finish();
            }
        });
    }

    @OnClick(R.id.setting_button)
    void openSetting() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    @Override
    public void onBackPressed() {
        // With the pager, Back steps one page down, for example from page 1 to page 0; on page 0
        // it falls through to the default behaviour.
        if (singleFragmentLayout) {
            finish();
        } else if (pagerAdapter == null || mViewPager == null) {
            super.onBackPressed();
        } else if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        ButterKnife.bind(this);

        // Extras are read only on the first creation. After recreation user stays null here, and
        // onStart fills it from ApiClient.
        if (savedInstanceState == null && getIntent().getExtras() != null) {
            try {
                // A failure while reading the parcelable is printed and leaves user null, so
                // onStart falls back to ApiClient's logged user.
                user = getIntent().getExtras().getParcelable("extra_user");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (getIntent().hasExtra("extra_is_open_detail_directly")) {
                openDetailDirectly = getIntent().getExtras().getBoolean("extra_is_open_detail_directly");
            }
        }

        vpnStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                forwardStatus(context, intent);
            }
        };
        // Registered here and unregistered in onDestroy, so status updates still arrive while the
        // activity is paused or stopped.
        registerReceiver(vpnStatusReceiver, new IntentFilter(
                "de.blinkt.openvpn.VPN_STATUS"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(vpnStatusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; that
            // is caught here, so onPause never fails on it.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mViewPager != null && pagerAdapter != null && openDetailDirectly) {
            mViewPager.setCurrentItem(0);
        }

        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
        // through serviceConnection, so vpnService is still null right after this call.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extra_user", user);
        outState.putSerializable("extra_vpn_list", vpnList);
        outState.putParcelable("key_selected_vpn", selectedVpn);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The user and server list come from ApiClient on every start, which is why onStart rather
        // than onCreate builds the fragments.
        apiClient = ApiClient.obtain(this);

        // A user passed in the launch intent takes priority over the one stored in ApiClient.
        if (user == null) {
            user = apiClient.getLoggedUser();
        }

        updateUserInfo();

        listFragment = VpnListFragment.getInstance();
        // New fragment instances are created on every onStart and replace those held from any
        // earlier start.
        detailFragment = VpnDetailFragment.newInstance(user);

        vpnList = apiClient.getVpnLists();

        // The error dialog does not stop onStart; the fragments and adapter below are still built
        // for an empty list.
        if (vpnList == null || vpnList.size() == 0) {
            showEmptyListError();
        }

        updateUserInfo();

        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class. LARGE or
        // XLARGE picks the side-by-side layout; NORMAL or SMALL uses the pager.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                ||
                (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            listFragment = VpnListFragment.getInstance();
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(detailFragment);
            fragments.add(listFragment);
            // In this branch the adapter is never attached to mViewPager. It only holds the two
            // fragments for setupSingleFragmentLayout and for the getItem(0) calls in logout and
            // the error dialog.
            pagerAdapter = new VpnPagerAdapter(getSupportFragmentManager(), fragments);
            setupSingleFragmentLayout();
        } else {
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            fragments.add(detailFragment);
            fragments.add(listFragment);
            pagerAdapter = new VpnPagerAdapter(getSupportFragmentManager(), fragments);

            mViewPager.setAdapter(pagerAdapter);
        }

    }

    /**
     * Serves a fixed list of fragments. getCount() returns its size and getItem(position) indexes
     * it directly, so a position outside 0 to size - 1 throws IndexOutOfBoundsException.
     */
    class VpnPagerAdapter extends FragmentPagerAdapter {

        /**
         * The constructor replaces this empty list with the caller's list, which is stored without
         * copying.
         */
        ArrayList<Fragment> fragments = new ArrayList<>();

        public VpnPagerAdapter(FragmentManager fm, ArrayList<Fragment> initialFragments) {
            super(fm);

            fragments = initialFragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
