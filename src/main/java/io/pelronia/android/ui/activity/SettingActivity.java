/*
 * Shows three switches that read and write connection settings in the preferences file named by
 * prefix. One switch controls DNS, and a TCP/UDP pair both map to the single keyTypeIsUdp boolean.
 * Each switch listener writes straight to preferences, and a preference listener pushes
 * keyTypeIsUdp changes back to both protocol switches so they stay opposite.
 */
package io.pelronia.android.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.pelronia.android.R;

import static io.pelronia.android.SettingKeys.keyDns;
import static io.pelronia.android.SettingKeys.keyTypeIsUdp;
import static io.pelronia.android.SettingKeys.prefix;

public class SettingActivity extends AppCompatActivity {
    @BindView(R.id.switch_setting_dns)
    Switch mUseDnsSwitch;
    @BindView(R.id.switch_setting_use_tcp)
    Switch mUseTcpSwitch;
    @BindView(R.id.switch_setting_use_udp)
    Switch mUseUdpSwitch;

    private SharedPreferences prefs;

    private CompoundButton.OnCheckedChangeListener dnsListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefs.edit().putBoolean(keyDns, isChecked).apply();
        }
    };

    private CompoundButton.OnCheckedChangeListener tcpListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked TCP stores UDP as false, so both switches share one stored value.
            prefs.edit().putBoolean(keyTypeIsUdp, !isChecked).apply();
        }
    };

    private CompoundButton.OnCheckedChangeListener udpListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefs.edit().putBoolean(keyTypeIsUdp, isChecked).apply();
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the protocol key is mirrored, with true as the default when it is missing,
            // matching onCreate. Setting a switch to the state it already has fires no listener,
            // which ends the loop between these writes and the switch listeners.
            if (key.equals(keyTypeIsUdp)) {
                boolean isUdp = sharedPreferences.getBoolean(key, true);
                // Skips the update when the switch field is null.
                if (mUseUdpSwitch != null) {
                    mUseUdpSwitch.setChecked(isUdp);
                    mUseTcpSwitch.setChecked(!isUdp);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);

        // The DNS listener is attached before setChecked, so restoring a saved true writes it
        // back. prefs is assigned on the next line, before setChecked runs, so the listener has
        // it.
        mUseDnsSwitch.setOnCheckedChangeListener(dnsListener);
        prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
        mUseDnsSwitch.setChecked(prefs.getBoolean(keyDns, false));

        mUseUdpSwitch.setOnCheckedChangeListener(udpListener);
        // The default is true, so UDP is selected when nothing is stored.
        mUseUdpSwitch.setChecked(prefs.getBoolean(keyTypeIsUdp, true));

        mUseTcpSwitch.setOnCheckedChangeListener(tcpListener);
        mUseTcpSwitch.setChecked(!prefs.getBoolean(keyTypeIsUdp, true));

        // Registered after the initial values are set, so the sync listener does not react during
        // setup; onDestroy unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @OnClick(R.id.cancel_button)
    void cancel() {
        finish();
    }
}
