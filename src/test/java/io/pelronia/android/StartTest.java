/*
 * Checks where the splash screen leads: to LoginActivity on a new install, and to VpnActivity when
 * a login was stored before startFresh. The VPN screen must show the account's e-mail.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;

import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.SplashActivity;
import io.pelronia.android.ui.activity.VpnActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void newInstallGoesToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next(splash, LoginActivity.class);
    }

    @Test
    public void savedSessionGoesToVpnScreen() throws Exception {
        login();
        startFresh(); // a new process: only what the app saved is left
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VpnActivity vpn = next(splash, VpnActivity.class);
        // Showing EMAIL proves the account was restored from what the earlier login saved.
        assertEquals(EMAIL, ((android.widget.TextView) vpn.findViewById(R.id.info_email_textview)).getText().toString());
    }
}
