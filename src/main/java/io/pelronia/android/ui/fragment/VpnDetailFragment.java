/*
 * Shows one server location and drives an OpenVPN connection for it. onCreateView, onResume and
 * onStateChanged pick a ServerLocation, and loadVpnInBackground then reads that location's config
 * template and syncs the button and status views on a worker thread. A connect click goes through
 * startConnection, buildVpnProfile, connectVpn and prepareAndStartVpn, then ends in
 * onActivityResult with request 70. That last step either asks for a password or saves and
 * launches the profile. State changes arrive through updateState and onStatusBroadcast, and both
 * feed updateStatusViews and updateConnectButtonDelayed, which share the isConnected and
 * statusConnected flags. Listeners are registered in onStart and removed in onStop.
 */
package io.pelronia.android.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import io.pelronia.android.ConnectionStateRegistry;
import io.pelronia.android.R;
import io.pelronia.android.SettingKeys;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;
import io.pelronia.android.ui.activity.VpnActivity;
import io.pelronia.android.view.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Receives location changes as a ConnectionStateRegistry.StateListener (onStateChanged) and VPN
 * level changes as a VpnStatus.StateListener (updateState). Both registrations exist only between
 * onStart and onStop.
 */
@SuppressWarnings("SameParameterValue")
public class VpnDetailFragment extends Fragment implements ConnectionStateRegistry.StateListener, VpnStatus.StateListener {
    private static final String TAG = VpnDetailFragment.class.getSimpleName();

    /**
     * These views are null until ButterKnife.bind runs in onCreateView, which is why the delayed
     * paths check them for null before use.
     */
    @BindView(R.id.vpn_name_textview)
    TextView vpnNameTextView;

    @BindView(R.id.flag_imagview)
    CircleImageView flagImageView;

    @BindView(R.id.change_button)
    Button changeButton;

    @BindView(R.id.connect_button)
    Button connectButton;

    @BindView(R.id.status_imageview)
    ImageView statusImageView;

    @BindView(R.id.title_textview)
    TextView titleTextView;

    @BindView(R.id.hint_textview)
    TextView hintTextView;

    @BindView(R.id.my_ip_textview)
    TextView myIpTextView;

    /**
     * Holds the last chosen location as Gson JSON. onCreateView reads it only when no current
     * location is set and the server list is not empty; nothing in this class writes it.
     */
    private final String lastSelectVpnKey = "LAST_SELECT_VPN";

    /**
     * Written as true in onRequestPermissionsResult after a denial. It is read back in onCreate
     * and mirrored by onPreferenceChanged.
     */
    private final String userDeniedPostPermissionKey = "USER_DENIED_POST_PERMISSION";

    /**
     * Set in onAttach, which throws if the host does not implement the interface, and cleared in
     * onDetach. Callers therefore null-check it.
     */
    private OnFragmentInteractionListener listener;

    /**
     * True only after a LEVEL_CONNECTED update. refreshStatusAndIp uses it to choose the connected
     * or disconnected status icon.
     */
    private boolean statusConnected;
    /**
     * Becomes true once any su command exits with 0 and is never reset here. Once it is true,
     * prepareAndStartVpn skips the chown step.
     */
    private boolean suSucceeded = false;
    /**
     * Mirrors the keyDns setting. It controls whether the hint text shows while connected and
     * whether buildVpnProfile overrides the DNS servers.
     */
    private boolean dnsOverrideEnabled = false;
    /**
     * When true, ensureNotificationPermission shows a snackbar and lets the connect go ahead
     * instead of requesting again.
     */
    private boolean userDeniedPostPermission = false;

    /**
     * The last level passed to updateState. While it is null, loadVpn returns before syncing the
     * status views.
     */
    private ConnectionStatus lastState;
    /**
     * Chooses what the connect button does: false starts a connection, true opens the disconnect
     * dialog. Every level other than LEVEL_NOTCONNECTED sets it to true, connecting levels
     * included.
     */
    private boolean isConnected;

    /**
     * Assigned only by a successful buildVpnProfile. prepareAndStartVpn, onActivityResult and
     * showPasswordDialog dereference it, so they must run after a build has succeeded.
     */
    private VpnProfile vpnProfile;
    /**
     * Template text for the most recently loaded location, read in loadVpn. buildVpnProfile parses
     * whatever is stored here when connect is pressed.
     */
    private String configContent;

    /**
     * Holds the location from the last onStateChanged call.
     */
    private ServerLocation selectedVpn;
    /**
     * Comes from newInstance, or lazily from apiClient.getLoggedUser. Its email and password
     * become the profile's username and password.
     */
    private UserAccount credentials;
    private ApiClient apiClient;

    /**
     * Backs newInstance, so at most one fragment object is created through that method.
     */
    private static VpnDetailFragment instance;
    /**
     * The app's own settings file, SettingKeys.prefix. It is separate from the OpenVPN defaults
     * that prepareAndStartVpn reads through Preferences.getDefaultSharedPreferences.
     */
    private SharedPreferences prefs;

    /**
     * Kept in a field because SharedPreferences does not hold registered listeners strongly, so a
     * listener with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> onPreferenceChanged(prefs, key);
    /**
     * Bound to the looper of the thread that creates the fragment. It runs the 500 ms retries and
     * the repeated IP lookups.
     */
    private Handler handler = new Handler();

    /**
     * Both stay only in memory and are passed to vpnProfile.needUserPWInput on each connect
     * attempt.
     */
    private String savedPassword;
    private String keyPassword;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VpnDetailFragment() {
    }

    /**
     * title is a string resource id. R.string.password shows the username/password layout
     * prefilled from vpnProfile.mUsername and vpnProfile.mPassword; any other id shows a single
     * password entry. OK only stores the values and does not restart the connection. The next
     * onActivityResult passes them to vpnProfile.needUserPWInput.
     */
    private void showPasswordDialog(final int title) {
        // Used only for titles other than R.string.password. Its text goes to keyPassword, not to
        // the profile.
        final EditText entry = new EditText(getActivity());
        entry.setSingleLine();
        entry.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        entry.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.pw_request_dialog_title, getString(title)));
        builder.setMessage(getString(R.string.pw_request_dialog_prompt, vpnProfile.mName));
        // Inflated on every call, but attached to the dialog only in the username/password case.
        View userPwLayout = this.getLayoutInflater().inflate(R.layout.userpass, null, false);
        if (title == R.string.password) {
            ((EditText) userPwLayout.findViewById(R.id.username)).setText(vpnProfile.mUsername);
            ((EditText) userPwLayout.findViewById(R.id.password)).setText(vpnProfile.mPassword);
            ((CheckBox) userPwLayout.findViewById(R.id.save_password)).setChecked(!TextUtils.isEmpty(vpnProfile.mPassword));
            ((CheckBox) userPwLayout.findViewById(R.id.show_password))
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Switching the input type between visible and masked password shows
                            // or hides the typed text in place.
                            if (isChecked) {
                                ((EditText) userPwLayout.findViewById(R.id.password)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                            } else {
                                ((EditText) userPwLayout.findViewById(R.id.password)).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                        InputType.TYPE_CLASS_TEXT);
                            }
                        }
                    });
            builder.setView(userPwLayout);
        } else {
            builder.setView(entry);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (title == R.string.password) {
                    vpnProfile.mUsername = ((EditText) userPwLayout.findViewById(R.id.username)).getText().toString();
                    String pw = ((EditText) userPwLayout.findViewById(R.id.password)).getText().toString();

                    // With save checked, the password stays on the profile, which onActivityResult
                    // later saves. Unchecked, the profile copy is cleared and the password lives
                    // only in savedPassword for this fragment's lifetime.
                    if (((CheckBox) userPwLayout.findViewById(R.id.save_password)).isChecked()) {
                        vpnProfile.mPassword = pw;
                    } else {
                        vpnProfile.mPassword = null;
                        savedPassword = pw;
                    }
                } else {
                    keyPassword = entry.getText().toString();
                }
            }
        });
        // Reporting LEVEL_NOTCONNECTED through VpnStatus reaches this fragment's updateState,
        // which resets the button to connect.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                VpnStatus.updateStateString("USER_VPN_PASSWORD_CANCELLED", "", R.string.state_user_vpn_password_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        });

        builder.create()
                .show();
    }

    /**
     * Implemented by the host activity. onVpnChanged fires from onStateChanged when notify is
     * true, and onChangeRequested fires from the change button.
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public interface OnFragmentInteractionListener {

        void onVpnChanged();

        void onChangeRequested();
    }

    /**
     * If an activity is attached, updateConnectButtonUi runs on its UI thread. Otherwise the
     * update is retried once after 500 ms with the same level mapping, and dropped if there is
     * still no activity. For example, LEVEL_CONNECTING falls to the default case, which sets the
     * disconnect label and isConnected = true.
     */
    private void updateConnectButtonDelayed(final ConnectionStatus level){
        Activity activity = getActivity();
        if (activity == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        switch (level) {
                            case LEVEL_NOTCONNECTED:
                                isConnected = false;
                                connectButton.setText(getString(R.string.button_connect));
                                connectButton.setEnabled(true);
                                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_orange_background));
                                break;
                            case LEVEL_CONNECTED:
                                isConnected = true;
                                connectButton.setText(R.string.button_disconnect);
                                connectButton.setEnabled(true);
                                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_disconnect_background));
                                break;
                            default:
                                connectButton.setText(getString(R.string.button_disconnect));
                                connectButton.setEnabled(true);
                                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_disconnect_background));
                                isConnected = true;
                                break;
                        }
                    });
                }
            }, 500);
            return;
        }
        activity.runOnUiThread(() -> updateConnectButtonUi(level));
    }

    /**
     * Maps a level to statusConnected and to the title and hint visibility, then refreshes the
     * icon and public IP 200 ms later. With an activity, an AsyncTask sets the flag and posts the
     * view changes to the UI thread. Without one, a single attempt runs after 500 ms on the
     * handler and chains its own refresh.
     */
    private void updateStatusViews(final ConnectionStatus level){
        final Activity activity = getActivity();
        if (activity == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (level) {
                        case LEVEL_NOTCONNECTED:
                            statusConnected = false;
                            // No activity means the views may not be bound yet, so each one is
                            // checked before it is touched.
                            if (titleTextView != null) {
                                titleTextView.setVisibility(View.GONE);
                            }
                            if (hintTextView != null) {
                                hintTextView.setVisibility(View.GONE);
                            }
                            break;
                        case LEVEL_CONNECTED:
                            statusConnected = true;
                            if (titleTextView != null) {
                                titleTextView.setText(R.string.status_hidden);
                                titleTextView.setVisibility(View.VISIBLE);
                                // The DNS hint shows only while connected and only when the DNS
                                // override setting is on.
                                hintTextView.setVisibility(dnsOverrideEnabled ? View.VISIBLE : View.GONE);
                            }
                            break;
                        default:
                            statusConnected = false;
                            if (titleTextView != null) {
                                titleTextView.setText(R.string.status_connecting);
                                titleTextView.setVisibility(View.VISIBLE);
                            }
                            if (hintTextView != null) {
                                hintTextView.setVisibility(View.GONE);
                            }
                            break;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshStatusAndIp();
                        }
                    }, 200);
                }
            }, 500);
        } else {
            // The flag is written on the background thread, and all view changes are posted back
            // to the activity's UI thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    switch (level) {
                        case LEVEL_NOTCONNECTED:
                            statusConnected = false;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleTextView.setVisibility(View.GONE);
                                    hintTextView.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case LEVEL_CONNECTED:
                            statusConnected = true;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleTextView.setText(R.string.status_hidden);
                                    titleTextView.setVisibility(View.VISIBLE);
                                    hintTextView.setVisibility(dnsOverrideEnabled ? View.VISIBLE : View.GONE);
                                }
                            });
                            break;
                        default:
                            statusConnected = false;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    titleTextView.setText(R.string.status_connecting);
                                    titleTextView.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                    }
                    return null;
                }
            }.execute();
            // The IP refresh runs on the main looper 200 ms later, and reads statusConnected when
            // it runs.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshStatusAndIp();
                                }
                            });
                        }
                    }, 200);
        }
    }


    /**
     * True only when the location the last connect was started for equals the one shown and
     * VpnStatus.isVPNActive() returns true. connectVpn sets pendingState for this comparison.
     */
    private boolean isSelectedVpnActive() {
        ServerLocation selected = ConnectionStateRegistry.pendingState;
        ServerLocation connected = ConnectionStateRegistry.currentState;
        return selected != null && selected.equals(connected) && VpnStatus.isVPNActive();
    }

    /**
     * Unlike isSelectedVpnActive, this does not compare locations. Any connect attempt that
     * recorded pendingState counts, as long as VpnStatus reports the VPN as active.
     */
    private boolean isAnyVpnActive() {
        ServerLocation selected = ConnectionStateRegistry.pendingState;
        return selected != null && VpnStatus.isVPNActive();
    }

    /**
     * Runs the command through su -c and blocks the calling thread until the process exits. Only
     * exit code 0 sets suSucceeded. A non-zero exit leaves it unchanged, and a failure to start or
     * an interruption is logged to VpnStatus.
     */
    private void runSuCommand(String command){
        try {
            ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
            Process p = pb.start();
            int ret = p.waitFor();
        if (ret == 0) {
            suSucceeded = true;
        }
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }

    /**
     * Needs a bound view: with no myIpTextView it returns at once. It sets the icon from
     * statusConnected, shows the checking text, and asks apiClient for the public IP.
     */
    private void refreshStatusAndIp() {
        if (myIpTextView == null) {
            return;
        }
        if (statusConnected && statusImageView != null) {
            statusImageView.setImageResource(R.drawable.ic_status_connect);
        } else {
            if (statusImageView != null) {
                statusImageView.setImageResource(R.drawable.ic_status_disconnect);
            }
        }
        myIpTextView.setText(R.string.checking);
        apiClient.fetchPublicIp(new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String ip) {
                // The icon is set again in the callback because statusConnected may have changed
                // while the request was pending.
                if (statusConnected && statusImageView != null) {
                    statusImageView.setImageResource(R.drawable.ic_status_connect);
                } else {
                    if (statusImageView != null) {
                        statusImageView.setImageResource(R.drawable.ic_status_disconnect);
                    }
                }
                if (myIpTextView == null) {
                    return;
                }
                myIpTextView.setText(ip);
            }

            @Override
            public void onFailure(String message) {
                if (statusConnected && statusImageView != null) {
                    statusImageView.setImageResource(R.drawable.ic_status_connect);
                } else {
                    if (statusImageView != null) {
                        statusImageView.setImageResource(R.drawable.ic_status_disconnect);
                    }
                }
                if (myIpTextView == null) {
                    return;
                }
                myIpTextView.setText(R.string.failed_get_ip);
                // Each failure schedules another lookup 500 ms later. Lookups keep repeating until
                // one succeeds or the view is gone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshStatusAndIp();
                    }
                }, 500);
            }

            // An error result leaves the checking text in place and schedules no retry.
            @Override
            public void onError(String serverMessage, Throwable t) {
            }
        });
    }

    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(getActivity());
    }

    /**
     * Must run on the UI thread with an attached activity, since it reads
     * getActivity().getResources(). Any level other than LEVEL_NOTCONNECTED or LEVEL_CONNECTED
     * counts as connected, so a press during connecting opens the disconnect dialog.
     */
    private void updateConnectButtonUi(final ConnectionStatus level) {
        switch (level) {
            case LEVEL_NOTCONNECTED:
                isConnected = false;
                connectButton.setText(getString(R.string.button_connect));
                connectButton.setEnabled(true);
                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_orange_background));
                break;
            case LEVEL_CONNECTED:
                isConnected = true;
                connectButton.setText(R.string.button_disconnect);
                connectButton.setEnabled(true);
                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_disconnect_background));
                break;
           default:
                connectButton.setText(getString(R.string.button_disconnect));
                connectButton.setEnabled(true);
                connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_disconnect_background));
                isConnected = true;
                break;
        }
    }

    /**
     * Only the DNS key and the denied-permission key are mirrored into fields. Changes to any
     * other key are ignored.
     */
    private void onPreferenceChanged(final SharedPreferences prefs, String key) {
        if (key.equals(SettingKeys.keyDns)) {
            dnsOverrideEnabled = prefs.getBoolean(SettingKeys.keyDns, false);
        }
        if(key.equals(userDeniedPostPermissionKey)){
            userDeniedPostPermission = prefs.getBoolean(userDeniedPostPermissionKey, false);
        }
    }

    /**
     * loadVpn sleeps and reads a template, so it runs off the UI thread. Any exception it throws
     * is printed and dropped, leaving the views as they were.
     */
    private void loadVpnInBackground(final ServerLocation vpn){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    loadVpn(vpn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * It posts the name, flag, IP refresh and click handler to the UI thread, then loads
     * configContent. If the shown location is active, it waits one second and rechecks. If the VPN
     * dropped in that second, the button reverts to connect. It then syncs the status views from
     * VpnStatus.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void loadVpn(final ServerLocation vpn) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vpnNameTextView.setText(vpn.getLocation());
                Picasso.with(getActivity())
                        .load(vpn.getCountryIcon())
                        .placeholder(R.drawable.placeholder_loading)
                        .error(R.drawable.placeholder_failed)
                        .into(flagImageView);
                refreshStatusAndIp();
                // The handler reads isConnected at click time, so it follows the latest state
                // update rather than the state when loadVpn ran.
                connectButton.setOnClickListener(view -> {
                    if (!isConnected) {
                        startConnection();
                    } else {
                        onDisconnectRequested();
                    }
                });
            }
        });
        // This replaces configContent on every load. The next connect builds its profile from the
        // location loaded last.
        configContent = apiClient.readTemplate(vpn);
        if (isSelectedVpnActive()) {
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!isSelectedVpnActive()) {
                isConnected = false;
                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void run() {
                        connectButton.setText(getString(R.string.button_connect));
                        connectButton.setEnabled(true);
                        connectButton.setBackground(activity.getResources().getDrawable(R.drawable.button_orange_background));
                    }
                });
            } else {
                isConnected = true;
                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("UseCompatLoadingForDrawables")
                    @Override
                    public void run() {
                        connectButton.setText(R.string.button_disconnect);
                        connectButton.setEnabled(true);
                        connectButton.setBackground(activity.getResources().getDrawable(R.drawable.button_disconnect_background));
                    }
                });
            }
        } else {
            // When the shown location is not the active one, the flag is cleared without touching
            // the button.
            isConnected = false;
        }
        if(isAnyVpnActive()){
            try {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // No updateState has reached this instance yet, so the status views are left unsynced.
            if(lastState == null){
                return;
            }
            // Status views follow VpnStatus.getLastLevel() at this moment, not lastState.
            switch (VpnStatus.getLastLevel()) {
                case LEVEL_NOTCONNECTED:
                    statusConnected = false;
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint("UseCompatLoadingForDrawables")
                        @Override
                        public void run() {
                            titleTextView.setVisibility(View.GONE);
                            statusImageView.setImageResource(R.drawable.ic_status_disconnect);
                            hintTextView.setVisibility(View.GONE);
                        }
                    });
                    break;
                case LEVEL_CONNECTED:
                    statusConnected = true;
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint("UseCompatLoadingForDrawables")
                        @Override
                        public void run() {
                            titleTextView.setText(R.string.status_hidden);
                            titleTextView.setVisibility(View.VISIBLE);
                            statusImageView.setImageResource(R.drawable.ic_status_connect);
                            hintTextView.setVisibility(dnsOverrideEnabled ? View.VISIBLE : View.GONE);
                        }
                    });
                    break;
                default:
                    statusConnected = false;
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint("UseCompatLoadingForDrawables")
                        @Override
                        public void run() {
                            titleTextView.setText(R.string.status_connecting);
                            titleTextView.setVisibility(View.VISIBLE);
                            statusImageView.setImageResource(R.drawable.ic_status_disconnect);
                            hintTextView.setVisibility(View.GONE);
                        }
                    });
                    break;
            }
        }else {
            // With no VPN active, the views show the disconnected state.
            statusConnected = false;
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("UseCompatLoadingForDrawables")
                @Override
                public void run() {
                    titleTextView.setVisibility(View.GONE);
                    statusImageView.setImageResource(R.drawable.ic_status_disconnect);
                }
            });
        }
    }

    /**
     * Parses configContent into a VpnProfile and applies credentials, name, DNS and protocol
     * settings. It returns false only on a read or parse error, and in that case vpnProfile keeps
     * its previous value. It needs configContent and ConnectionStateRegistry.currentState to be
     * non-null.
     */
    private boolean buildVpnProfile(){
        if (credentials == null){
            credentials = apiClient.getLoggedUser();
        }
        // getBytes() and InputStreamReader both use the platform default charset, so the text is
        // encoded and decoded the same way.
        byte[] conf = configContent.getBytes();
        ConfigParser cp = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(conf));
        VpnProfile vp;
        try {
            cp.parseConfig(isr);
            vp = cp.convertProfile();
            // The profile is added here before it is customized, and added again below once its
            // fields are set.
            ProfileManager.getInstance(getActivity()).addProfile(vp);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
        // If the stored credentials and getLoggedUser both give null, this dereference throws.
        vp.mUsername = credentials.getEmail();
        vp.mPassword = credentials.getPassword();
        vp.setName(ConnectionStateRegistry.currentState.getLocation());
        // DNS overrides apply only when the keyDns setting is on and the server list is loaded and
        // not empty. The first entry goes to mDNS1, the second, if there is one, to mDNS2.
        if (dnsOverrideEnabled) {
            if(apiClient.getDnsServers() != null && !apiClient.getDnsServers().isEmpty()) {
                vp.mOverrideDNS = true;
                if (apiClient.getDnsServers().get(0) != null) {
                    vp.mDNS1 = apiClient.getDnsServers().get(0).getServerIp();
                }
                if (apiClient.getDnsServers().size() > 1 && apiClient.getDnsServers().get(1) != null) {
                    vp.mDNS2 = apiClient.getDnsServers().get(1).getServerIp();
                }
            }
        }
        // UDP is the default when the setting was never stored. Every entry of mConnections gets
        // the same protocol and port.
        boolean isUdp = prefs.getBoolean(SettingKeys.keyTypeIsUdp, true);
        // UDP connections use port 443, TCP connections use port 1194
        for (int i = 0; i < vp.mConnections.length; i++) {
            vp.mConnections[i].mUseUdp = isUdp;
            if(!isUdp){
                vp.mConnections[i].mServerPort = "1194";
            }else{
                vp.mConnections[i].mServerPort = "443";
            }

        }

        // This second add registers the profile with the credential, name, DNS and port changes
        // applied.
        getProfileManager().addProfile(vp);
        vpnProfile = vp;
        return true;
    }

    /**
     * Only the first call stores its credential. For example, newInstance(a) followed by
     * newInstance(b) returns the same fragment, still holding a.
     */
    public static VpnDetailFragment newInstance(UserAccount credential) {
        if (instance == null){
            instance = new VpnDetailFragment();
            instance.credentials = credential;
        }
        return instance;
    }

    /**
     * Disconnecting always goes through the confirmation dialog. The VPN is never stopped directly
     * from the button.
     */
    private void onDisconnectRequested() {
        showCancelConfirmDialog();
    }

    /**
     * On API 33 and above without notification permission, it may return early and wait for
     * onRequestPermissionsResult, which calls it again after a grant. The connecting UI is shown
     * before the profile is built.
     */
    private void startConnection() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(Objects.requireNonNull(this.getActivity()), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // ensureNotificationPermission returns true only in the previously-denied case,
                // which lets the connect go ahead without the permission.
                if (!ensureNotificationPermission())
                    return;
            }
        }

        titleTextView.setVisibility(View.VISIBLE);
        hintTextView.setVisibility(View.GONE);
        titleTextView.setText(R.string.status_connecting);
        connectButton.setText(R.string.button_disconnect);
        connectButton.setBackground(getActivity().getResources().getDrawable(R.drawable.button_disconnect_background));
        // The connect goes ahead only after a successful build, because connectVpn uses
        // vpnProfile.
        if (buildVpnProfile()){
            connectVpn();
        }else {
            titleTextView.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There are three cases. When a rationale should be shown, it requests and returns false.
     * After an earlier denial, it shows a snackbar offering to request again and returns true.
     * Otherwise it requests and returns false. Request code 1 matches the case handled in
     * onRequestPermissionsResult.
     */
    private boolean ensureNotificationPermission() {
        // Ask permission to post notifications
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            return false;
        } else if (userDeniedPostPermission) {
            Snackbar.make(Objects.requireNonNull(this.getView()), "App need permission to show notification for connection status", Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            }).show();
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            return false;
        }
    }

    /**
     * The cancel button only closes the dialog. Cancel-connection calls disconnectVpn, and
     * reconnect calls startConnection, which rebuilds the profile and runs the whole connect path
     * again.
     */
    private void showCancelConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_cancel);
        builder.setMessage(R.string.cancel_connection_query);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.cancel_connection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                disconnectVpn();
            }
        });
        builder.setNeutralButton(R.string.reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startConnection();
            }
        });
        builder.show();
    }

    /**
     * pendingState must be set before the start so that isSelectedVpnActive can later compare it
     * with the shown location.
     */
    private void connectVpn(){
        ConnectionStateRegistry.pendingState = ConnectionStateRegistry.currentState;
        prepareAndStartVpn();
    }

    /**
     * The host must be a VpnActivity, or the cast throws. The button resets to connect right away,
     * without waiting for a status update.
     */
    public void disconnectVpn(){
        VpnActivity activity = (VpnActivity) getActivity();
        if (activity != null) {
            activity.stopVpn();
        }
        updateConnectButtonDelayed(ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /**
     * Stops with a dialog if checkProfile reports anything but no_error_found. VpnService.prepare
     * returns an intent when the user must still grant VPN consent, and null when consent already
     * exists.
     */
    void prepareAndStartVpn() {
        int result = vpnProfile.checkProfile(getActivity());
        if (result != R.string.no_error_found) {
            showConfigError(result);
            return;
        }


        Intent intent = VpnService.prepare(getActivity());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity());
            // Both flags come from the prefs returned by Preferences.getDefaultSharedPreferences.
            // chown runs only if no su command has succeeded yet in this fragment. For example, if
            // insmod exits 0, chown is skipped.
            boolean useCm9Hack = prefs.getBoolean("useCM9Fix", false);
            boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
            if (loadTunModule) {
                runSuCommand("insmod /system/lib/modules/tun.ko");
            }
            if (useCm9Hack && !suSucceeded) {
                runSuCommand("chown system /dev/tun");
            }
        }

        // With an intent, the consent screen opens under request code 70. Without one,
        // onActivityResult is called directly with RESULT_OK, so both paths meet in the same
        // launch logic.
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    /**
     * Only request 70 is handled. needUserPWInput returns 0 when nothing is missing, or else the
     * string id of the missing credential. That id becomes the dialog title, and the dialog only
     * stores the input, so the user must press connect again to launch.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
            case 70:
                if (result == Activity.RESULT_OK) {
                    int needpw = vpnProfile.needUserPWInput(keyPassword, savedPassword);
                    if (needpw != 0) {
                        VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                                ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                        showPasswordDialog(needpw);
                    } else {
                        // The profile is saved before it is passed to VPNLaunchHelper.startOpenVpn.
                        ProfileManager.saveProfile(getActivity(), vpnProfile);
                        VPNLaunchHelper.startOpenVpn(vpnProfile, getActivity().getBaseContext());
                    }
                } else if (result == Activity.RESULT_CANCELED) {
                    VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                            ConnectionStatus.LEVEL_NOTCONNECTED);
                    // On Android N and above, a cancelled VPN permission also logs the always-on
                    // warning.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        VpnStatus.logError(R.string.nought_alwayson_warning);
                    }
                }
                break;
        }
    }

    /**
     * Throws when the host does not implement OnFragmentInteractionListener, so listener is never
     * a non-listener object while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    
    /**
     * The status extra must be the exact name of a ConnectionStatus constant. Enum.valueOf throws
     * on an unknown name and on a missing (null) extra. When the shown location is active, the
     * button update runs twice.
     */
    public void onStatusBroadcast(Context ctx, Intent intent){
        ConnectionStatus level = ConnectionStatus.valueOf(intent.getStringExtra("status"));

        if (isSelectedVpnActive()) {
            updateConnectButtonDelayed(level);
        }
        updateStatusViews(level);
        updateConnectButtonDelayed(level);
    }

    /**
     * Same handling as onStatusBroadcast, but the level is passed in directly.
     */
    public void onConnectionStatusChanged(ConnectionStatus level) {
        if (isSelectedVpnActive()) {
            updateConnectButtonDelayed(level);
        }
        updateStatusViews(level);
        updateConnectButtonDelayed(level);
    }

    /**
     * apiClient and prefs are set here, before onCreateView uses them. The DNS server list starts
     * loading now so buildVpnProfile can use it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = ApiClient.obtain(getActivity());
        apiClient.loadDnsServers();
        prefs = getActivity().getSharedPreferences(SettingKeys.prefix, Activity.MODE_PRIVATE);
        dnsOverrideEnabled = prefs.getBoolean(SettingKeys.keyDns, false);
        userDeniedPostPermission = prefs.getBoolean(userDeniedPostPermissionKey, false);

        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Each new location triggers a background reload. The host is told only when notify is true
     * and a listener is attached.
     */
    @Override
    public void onStateChanged(ServerLocation newState, boolean notify) {
        selectedVpn = newState;
        loadVpnInBackground(selectedVpn);
        if (listener != null && notify) {
            listener.onVpnChanged();

        }
    }

    /**
     * Either button just closes the dialog, and nothing is retried.
     */
    void showConfigError(int msgid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.config_error_found);
        builder.setMessage(msgid);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Just close the window
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Also close the window when back button is pressed
            }
        });
        builder.show();
    }

    /**
     * The location comes from currentState, or else the saved JSON, or else the first list entry.
     * For example, with currentState null, a non-empty list and no saved value, list entry 0
     * becomes currentState and is loaded. If the list is null or empty, nothing is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vpn_detail, container, false);
        ButterKnife.bind(this, view);
        ServerLocation current = ConnectionStateRegistry.currentState;
        if (current != null) {
            loadVpnInBackground(current);
        } else if (apiClient.getVpnLists() != null && !apiClient.getVpnLists().isEmpty()) {
            String lastSelected = prefs.getString(lastSelectVpnKey, "");
            if (!lastSelected.isEmpty()) {
                Gson gson = new Gson();
                current = gson.fromJson(lastSelected, ServerLocation.class);
                ConnectionStateRegistry.currentState = current;
            } else {
                current = apiClient.getVpnLists().get(0);
                ConnectionStateRegistry.currentState  = current;
            }
            loadVpnInBackground(current);
        }
        if (credentials == null){
            credentials = apiClient.getLoggedUser();
        }
        // Sends a broadcast with the action io.pelronia.GET_STATUS each time the view is created.
        Intent getStatus = new Intent();
        getStatus.setAction("io.pelronia.GET_STATUS");
        Objects.requireNonNull(getContext()).sendBroadcast(getStatus);
        return view;
    }

    /**
     * Unregisters the listener added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Clearing listener stops later callbacks from reaching a detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @OnClick(R.id.change_button)
    void onChangeButtonClick(){
        if (listener != null) {
            listener.onChangeRequested();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The views update first, and lastState is recorded afterwards. loadVpn reads lastState only
     * to check that at least one update has arrived.
     */
    @Override
    public void updateState(String state, String msg, int resid, ConnectionStatus level) {
        onConnectionStatusChanged(level);
        lastState = level;
    }

    @Override
    public void setConnectedVPN(String msg) {
    }

    /**
     * Only request code 1 is handled. A grant reruns startConnection. A denial, or an empty result
     * from a cancelled request, stores the denied flag, which also fires onPreferenceChanged, and
     * shows an alert. Later connects then take the snackbar path unless a rationale is due.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);

        switch (code) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startConnection();
                } else {
                    userDeniedPostPermission = true;
                    prefs.edit().putBoolean(userDeniedPostPermissionKey, true).apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.alert_message_user_denied_post_permission);
                    builder.show();
                }
                return;
            }
        }
    }

    /**
     * Reloads the current location on every resume, which reads the template again and resyncs the
     * views.
     */
    @Override
    public void onResume() {
        super.onResume();
        ServerLocation current = ConnectionStateRegistry.currentState;
        if(current != null){
            loadVpnInBackground(current);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Listening to both sources only while started matches the removal in onStop, so no callbacks
     * arrive while the fragment is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        ConnectionStateRegistry.addListener(this);
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onStop() {
        ConnectionStateRegistry.removeListener(this);
        VpnStatus.removeStateListener(this);
        super.onStop();
    }
}
