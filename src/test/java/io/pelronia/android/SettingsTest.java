/*
 * Checks the settings screen's switches. DNS starts off, UDP on and TCP off. UDP and TCP act as a
 * pair: turning one on turns the other off. Each click is written to shared preferences at once, a
 * new SettingActivity shows the stored states, and cancel finishes the screen.
 */
package io.pelronia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Switch;

import io.pelronia.android.ui.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestBase {
    private static Switch switchOf(SettingActivity settings, int id) {
        return settings.findViewById(id);
    }

    @Test
    public void switchesAreSavedExclusiveAndShownAgain() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(switchOf(settings, R.id.switch_setting_dns).isChecked());
        assertTrue(switchOf(settings, R.id.switch_setting_use_udp).isChecked());
        assertFalse(switchOf(settings, R.id.switch_setting_use_tcp).isChecked());

        switchOf(settings, R.id.switch_setting_dns).performClick();
        switchOf(settings, R.id.switch_setting_use_tcp).performClick();
        // Turning TCP on clears UDP without a click on UDP.
        assertFalse(switchOf(settings, R.id.switch_setting_use_udp).isChecked());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(SettingKeys.prefix, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean(SettingKeys.keyDns, false));
        // The transport is one boolean, keyTypeIsUdp, where false means TCP. The default passed
        // here is true, so false proves the value was written.
        assertFalse(prefs.getBoolean(SettingKeys.keyTypeIsUdp, true));

        // A second activity can only show these states by reading them back from preferences.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(switchOf(again, R.id.switch_setting_dns).isChecked());
        assertTrue(switchOf(again, R.id.switch_setting_use_tcp).isChecked());
        assertFalse(switchOf(again, R.id.switch_setting_use_udp).isChecked());

        switchOf(again, R.id.switch_setting_use_udp).performClick();
        assertFalse(switchOf(again, R.id.switch_setting_use_tcp).isChecked());
        // Here the default is false, so true proves UDP was written back.
        assertTrue(prefs.getBoolean(SettingKeys.keyTypeIsUdp, false));

        again.findViewById(R.id.cancel_button).performClick();
        // Cancel only closes the screen; the clicks above have already been stored.
        assertTrue(again.isFinishing());
    }
}
