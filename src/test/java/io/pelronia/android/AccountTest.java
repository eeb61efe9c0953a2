/*
 * Robolectric tests of the account flow against the local ApiServer. They cover the public IP on
 * the VPN screen and its retry after a failure, logout with and without network, the DNS list's
 * fetch, keeping and fallback, and how refused or empty API answers reach their callbacks. Each
 * test starts from AppTestBase's reset statics, drives the UI or ApiClient, and runs the main
 * looper with waitFor or settle until the callbacks land. failNetwork and swapHttpClient replace
 * the client's HTTP transport in place.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.cookie.Cookie;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerAddress;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;
import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.VpnActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends AppTestBase {
    /**
     * Reads the IP field of the VPN screen, which holds either the address the server reports or
     * the failure string.
     */
    private static String shownIp(Activity vpn) {
        return ((TextView) vpn.findViewById(R.id.my_ip_textview)).getText().toString();
    }

    @Test
    public void detailPageShowsPublicIpAndRetriesWhileItFails() throws Exception {
        ActivityController<VpnActivity> controller = login();
        VpnActivity vpn = controller.get();
        waitFor("the public IP", () -> shownIp(vpn).equals("127.0.0.1"));
        // Lets the requests still under way finish before the network is cut.
        settle(1000);

        // Keeps the working client so it can be put back; the pause and resume cycle makes the
        // screen fetch the IP again through the failing one.
        AsyncHttpClient working = failNetwork();
        controller.pause().resume().postResume();
        waitFor("the failure text", () -> shownIp(vpn).equals(vpn.getString(R.string.failed_get_ip)));
        // No lifecycle call follows the restore, so the IP reappearing shows that the screen
        // retries on its own after a failure.
        swapHttpClient(working);
        waitFor("the public IP again", () -> shownIp(vpn).equals("127.0.0.1"));
    }

    @Test
    public void logoutEndsBothSessionsAndStopsTheVpn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binds the VPN service so that the app has a running VPN for the logout to stop.
        bindVpnService();
        VpnActivity vpn = login().get();
        // Marks the VPN as connected, so the NOTCONNECTED level checked later can only come from
        // the logout.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        // Copies the session cookies before the logout, so they can be put back into the store
        // afterwards.
        List<Cookie> session = new ArrayList<>(new PersistentCookieStore(app).getCookies());
        assertFalse(session.isEmpty());

        vpn.findViewById(R.id.logout_button).performClick();
        waitFor("the VPN screen to close", vpn::isFinishing);

        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        ApiClient api = ApiClient.getInstance();
        assertNull(api.getLoggedUser());
        assertNull(api.getVpnLists());
        // The saved email and password are kept in the app's preferences file, and both keys must
        // be gone after logout.
        SharedPreferences credentials = app.getSharedPreferences("io.pelronia.android", Context.MODE_PRIVATE);
        assertFalse(credentials.contains("io.pelronia.android.email"));
        assertFalse(credentials.contains("io.pelronia.android.password"));

        // The server ended the session too: its cookie no longer opens the account.
        PersistentCookieStore cookies = new PersistentCookieStore(app);
        // Replays the old cookies, so the request below presents the ended session to the server.
        session.forEach(cookies::addCookie);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read.
        boolean[] refused = new boolean[1];
        api.fetchAccount(PASSWORD, new ApiClient.AccountCallback() {
            public void onSuccess(UserAccount account) { }
            public void onFailure() { refused[0] = true; }
        });
        waitFor("the account to be refused", () -> refused[0]);
    }

    @Test
    public void logoutWithoutNetworkStillSignsOut() throws Exception {
        VpnActivity vpn = login().get();
        // The network is cut after login, so the logout request fails; the local sign-out must
        // still happen.
        failNetwork();
        vpn.findViewById(R.id.logout_button).performClick();
        waitFor("the VPN screen to close", vpn::isFinishing);
        assertNull(ApiClient.getInstance().getLoggedUser());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("io.pelronia.android", Context.MODE_PRIVATE)
                .contains("io.pelronia.android.email"));
    }

    @Test
    public void dnsListIsFetchedOnceAndKept() throws Exception {
        // Creates the ApiClient singleton from a started login screen.
        ApiClient api = ApiClient.obtain(Robolectric.buildActivity(LoginActivity.class).setup().get());
        api.loadDnsServers();
        waitFor("the DNS list", () -> api.getDnsServers() != null);
        // The first fetch returns the server's two entries in this order.
        assertEquals("192.0.2.53", api.getDnsServers().get(0).getServerIp());
        assertEquals("198.51.100.53", api.getDnsServers().get(1).getServerIp());

        // startFresh drops the singleton but keeps the app's preferences, so the new client, with
        // no network, must still find the kept list. There is no waitFor, so the list must be
        // there as soon as loadDnsServers returns.
        startFresh();
        ApiClient next = ApiClient.obtain(Robolectric.buildActivity(LoginActivity.class).setup().get());
        failNetwork();
        next.loadDnsServers();
        assertEquals("192.0.2.53", next.getDnsServers().get(0).getServerIp());
    }

    /** Keeps each failure that a request reports. */
    private static class Failures implements ApiClient.AccountCallback, ApiClient.ServerListCallback {
        final List<String> messages = new ArrayList<>();
        public void onSuccess(UserAccount account) { }
        public void onSuccess(ArrayList<ServerLocation> servers) { }
        /**
         * A failure without a message is recorded as "refused", so each failure, with or without a
         * message, adds exactly one entry.
         */
        public void onFailure() { messages.add("refused"); }
        public void onFailure(String message) { messages.add(message); }
    }

    @Test
    public void aRefusedOrEmptyAnswerIsReportedOnce() throws Exception {
        // Without a session the server refuses the account and the server list.
        ApiClient api = ApiClient.obtain(Robolectric.buildActivity(LoginActivity.class).setup().get());
        Failures refused = new Failures();
        api.fetchAccount(PASSWORD, refused);
        api.fetchAccountLegacy(PASSWORD, refused);
        api.fetchServerList(refused);
        api.fetchServerListLegacy(refused);
        // Waits for at least four failures, then settles and checks for exactly four, so a request
        // that reported twice would show as five or more.
        waitFor("the refusals", () -> refused.messages.size() >= 4);
        settle(300);
        assertEquals(4, refused.messages.size());

        // This client answers each get at once with status 200 and an empty body, and sends
        // nothing over the network.
        swapHttpClient(new AsyncHttpClient() {
            @Override
            public RequestHandle get(String url, ResponseHandlerInterface handler) {
                handler.sendSuccessMessage(200, null, new byte[0]);
                return null;
            }
        });
        List<String> dnsFailures = new ArrayList<>();
        api.fetchDnsServers(new ApiClient.ResultCallback<ArrayList<ServerAddress>>() {
            public void onSuccess(ArrayList<ServerAddress> result) { }
            public void onFailure(String message) { dnsFailures.add(message); }
            public void onError(String message, Throwable error) { }
        });
        settle(300);
        // The empty body must reach onFailure once, with this message.
        assertEquals(List.of("Empty response"), dnsFailures);
    }

    @Test
    public void dnsListFallsBackToDefaultsWhenTheFetchFails() throws Exception {
        ApiClient api = ApiClient.obtain(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // With no list kept and the network down, the fetch fails.
        failNetwork();
        api.loadDnsServers();
        waitFor("the DNS list", () -> api.getDnsServers() != null);
        List<String> ips = new ArrayList<>();
        for (ServerAddress address : api.getDnsServers()) {
            ips.add(address.getServerIp());
        }
        // The fallback is two built-in servers in this order.
        assertEquals(List.of("8.8.8.8", "1.1.1.1"), ips);
    }
}
