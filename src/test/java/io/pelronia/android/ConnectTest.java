/*
 * Robolectric tests of connecting. Each test signs in against the local ApiServer, taps Connect on
 * the detail page, runs OpenVPNService as the host would, and then inspects the VpnProfile that
 * ProfileManager holds as connected. They cover UDP by default, TCP with the provider's DNS
 * override, a single kept DNS entry, the notification permission prompt, an account without a
 * password, and disconnect and reconnect through the confirm dialog. The @Before hook reports VPN
 * consent as already given, so no consent screen stands between the tap and the service start.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.UserAccount;
import io.pelronia.android.ui.activity.SplashActivity;
import io.pelronia.android.ui.activity.VpnActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {
    @Before
    public void vpnConsentGiven() {
        // A null prepare result means VpnService.prepare reports that consent was already given,
        // so the app needs no consent activity.
        ShadowVpnService.setPrepareResult(null);
    }

    private static void grantNotifications() {
        // Granted before the tap; otherwise the tap only requests the permission, as
        // notificationPermissionIsAskedAndAGrantConnects shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static VpnProfile startedProfile() throws Exception {
        // Read through reflection; after a disconnect it is null.
        return (VpnProfile) getStatic(ProfileManager.class, "connectedProfile");
    }

    private static void waitUntilConnected(VpnActivity vpn) {
        View detail = page(vpn, 0);
        // Connected means all four hold at once: the button reads Disconnect, the title shows the
        // hidden status and is visible, and the status icon was created from ic_status_connect.
        waitFor("the connected detail page", () ->
                text(detail, R.id.connect_button).equals(vpn.getString(R.string.button_disconnect))
                && text(detail, R.id.title_textview).equals(vpn.getString(R.string.status_hidden))
                && detail.findViewById(R.id.title_textview).getVisibility() == View.VISIBLE
                && shadowOf(((ImageView) detail.findViewById(R.id.status_imageview)).getDrawable())
                        .getCreatedFromResId() == R.drawable.ic_status_connect);
    }

    /** Taps the detail page's connect button; services started before are forgotten. */
    private static void tapConnect(VpnActivity vpn) {
        // The detail page is filled only after the login's requests return, and the tap needs a
        // server to connect to.
        waitFor("the server on the detail page", () -> text(page(vpn, 0), R.id.vpn_name_textview).length() > 0);
        // Forgets earlier service starts, so runStartedVpnService picks up the start that this tap
        // causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        page(vpn, 0).findViewById(R.id.connect_button).performClick();
    }

    /** Signs in, connects to the first server and lets the host run the VPN service. */
    private static VpnActivity connected() {
        grantNotifications();
        bindVpnService();
        VpnActivity vpn = login().get();
        tapConnect(vpn);
        runStartedVpnService();
        waitUntilConnected(vpn);
        return vpn;
    }

    @Test
    public void connectsOverUdpByDefault() throws Exception {
        VpnActivity vpn = connected();
        VpnProfile profile = startedProfile();
        // The profile is named after the shown server's location and connects to the host that
        // getPingDns returns.
        assertEquals(ConnectionStateRegistry.currentState.getLocation(), profile.mName);
        assertEquals(ConnectionStateRegistry.currentState.getPingDns(), profile.mConnections[0].mServerName);
        // UDP uses port 443, while TCP uses 1194, as the next test shows.
        assertEquals("443", profile.mConnections[0].mServerPort);
        assertTrue(profile.mConnections[0].mUseUdp);
        assertFalse(profile.mOverrideDNS);
        // The VPN username is the account's email.
        assertEquals(EMAIL, profile.mUsername);
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void connectsOverTcpWithTheProviderDns() throws Exception {
        // commit writes synchronously, so both settings are in place before login.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingKeys.prefix, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingKeys.keyTypeIsUdp, false).putBoolean(SettingKeys.keyDns, true).commit();
        grantNotifications();
        VpnActivity vpn = login().get();
        // Waits for the DNS list, so that the override has the provider's two servers to copy.
        waitFor("the DNS list", () -> ApiClient.getInstance().getDnsServers() != null);
        tapConnect(vpn);
        runStartedVpnService();
        waitUntilConnected(vpn);

        VpnProfile profile = startedProfile();
        assertEquals("1194", profile.mConnections[0].mServerPort);
        assertFalse(profile.mConnections[0].mUseUdp);
        assertTrue(profile.mOverrideDNS);
        assertEquals("192.0.2.53", profile.mDNS1);
        assertEquals("198.51.100.53", profile.mDNS2);
    }

    @Test
    public void aSingleProviderDnsIsTheOnlyOverride() throws Exception {
        // Puts a one-entry DNS list straight into the "BVPN" preferences. The profile then takes
        // only that entry, so mDNS2 stays null.
        RuntimeEnvironment.getApplication().getSharedPreferences("BVPN", Context.MODE_PRIVATE).edit()
                .putString("io.pelronia.android.dns", "[{\"server_ip\":\"192.0.2.53\"}]").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingKeys.prefix, Context.MODE_PRIVATE).edit()
                .putBoolean(SettingKeys.keyDns, true).commit();
        grantNotifications();
        tapConnect(login().get());
        runStartedVpnService();

        VpnProfile profile = startedProfile();
        assertTrue(profile.mOverrideDNS);
        assertEquals("192.0.2.53", profile.mDNS1);
        assertNull(profile.mDNS2);
    }

    @Test
    public void notificationPermissionIsAskedAndAGrantConnects() throws Exception {
        VpnActivity vpn = login().get();
        tapConnect(vpn);
        // Without the permission, the tap only asks for it: after 200 ms of looper time no service
        // has started.
        settle(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The host shows the request; the user grants it.
        ShadowActivity.PermissionsRequest request = shadowOf(vpn).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        grantNotifications();
        // Passes the grant back as the system would, and the app then starts the service it held
        // back.
        vpn.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedVpnService();
        waitUntilConnected(vpn);
    }

    @Test
    public void profileWithoutPasswordAsksForIt() throws Exception {
        login();
        // After a real login, startFresh drops the singletons; the account set next is parsed with
        // an email and no password.
        startFresh();
        UserAccount noPassword = new Gson().fromJson("{\"user_email\":\"" + EMAIL + "\"}", UserAccount.class);
        ApiClient.obtain(Robolectric.buildActivity(SplashActivity.class).get()).setLoggedUser(noPassword);
        grantNotifications();
        // Opens the VPN screen directly, skipping the login screen.
        VpnActivity vpn = Robolectric.buildActivity(VpnActivity.class).setup().get();
        tapConnect(vpn);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog title is the request string with the word "password" filled in, and the
        // username field shows the account's email.
        assertEquals(vpn.getString(R.string.pw_request_dialog_title, vpn.getString(R.string.password)),
                shadowOf(dialog).getTitle().toString());
        assertEquals(EMAIL, text(shadowOf(dialog).getView(), R.id.username));
        // No service starts while the password dialog is open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void disconnectAsksThenStopsTheVpn() throws Exception {
        VpnActivity vpn = connected();
        page(vpn, 0).findViewById(R.id.connect_button).performClick();
        // Tapping the button while connected opens a confirm dialog, and its positive button stops
        // the VPN.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(vpn.getString(R.string.title_cancel), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the Connect button", () ->
                text(page(vpn, 0), R.id.connect_button).equals(vpn.getString(R.string.button_connect)));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        // ProfileManager no longer holds a connected profile.
        assertNull(startedProfile());
    }

    @Test
    public void reconnectConnectsAgain() throws Exception {
        VpnActivity vpn = connected();
        page(vpn, 0).findViewById(R.id.connect_button).performClick();
        // Clears the start made by connected(), so the restart from the neutral button is the one
        // that runs next.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runStartedVpnService();
        waitUntilConnected(vpn);
    }
}
