package io.pelronia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;

import com.loopj.android.http.AsyncHttpClient;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import example.service.ApiServer;

import io.pelronia.android.api.ApiClient;
import io.pelronia.android.ui.activity.LoginActivity;
import io.pelronia.android.ui.activity.VpnActivity;
import io.pelronia.android.ui.fragment.VpnDetailFragment;
import io.pelronia.android.ui.fragment.VpnListFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in Robolectric against the API stand-in (stubs/api). The app keeps singletons in
 * static fields, which outlive a test in Robolectric's class loader: they are reset here, as a
 * new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String EMAIL = "alice@service.example";
    public static final String PASSWORD = "alice-secret";

    @Before
    public void startFresh() throws Exception {
        ApiServer.start();
        setStatic(ApiClient.class, "instance", null);
        setStatic(VpnDetailFragment.class, "instance", null);
        setStatic(VpnListFragment.class, "instance", null);
        ConnectionStateRegistry.currentState = null;
        ConnectionStateRegistry.pendingState = null;
        ((Collection<?>) getStatic(ConnectionStateRegistry.class, "listeners")).clear();
        ((Collection<?>) getStatic(VpnStatus.class, "listeners")).clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // Re-enabled by a post to the looper, which a test may end before.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * Runs the main looper, where the app's callbacks arrive, with its clock keeping pace with
     * real time, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, await(condition, 20000));
    }

    /** As waitFor, but gives up after the given time and says whether the condition held. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ViewPager pager(VpnActivity vpn) {
        return (ViewPager) ((ViewGroup) vpn.findViewById(R.id.view_pager)).getChildAt(0);
    }

    /** The root view of the fragment at the pager's position (0 detail, 1 list). */
    public static View page(VpnActivity vpn, int position) {
        return ((FragmentPagerAdapter) pager(vpn).getAdapter()).getItem(position).getView();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The host's part: OpenVPNService answers the app's bindService, as Android would. */
    public static void bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(new Intent()));
    }

    /** The host's part: runs the OpenVPNService that the app started. */
    public static void runStartedVpnService() {
        Intent[] started = new Intent[1];
        waitFor("OpenVPNService to start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(OpenVPNService.class, started[0]).create().startCommand(0, 1);
    }

    /** Runs the main looper for a while, so that the requests under way can end. */
    public static void settle(long millis) {
        await(() -> false, millis);
    }

    /** The activity that `from` asked for, created and shown as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Types the email and password on the login screen and taps Sign in, as a user would. */
    public static void signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** A new login screen, signed in from with the given email and password. */
    public static LoginActivity submit(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, email, password);
        return login;
    }

    /** Signs in through the login screen and returns the VPN screen that follows. */
    public static ActivityController<VpnActivity> login() {
        return nextController(submit(EMAIL, PASSWORD), VpnActivity.class);
    }

    /**
     * Sends the app's requests through a proxy port where nothing listens, as when the network is
     * down, and returns the HTTP client the app had.
     */
    public static AsyncHttpClient failNetwork() throws Exception {
        AsyncHttpClient failing = new AsyncHttpClient();
        failing.setProxy("127.0.0.1", 9);
        failing.setMaxRetriesAndTimeout(0, 0);
        return swapHttpClient(failing);
    }

    public static AsyncHttpClient swapHttpClient(AsyncHttpClient client) throws Exception {
        Field field = ApiClient.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        AsyncHttpClient old = (AsyncHttpClient) field.get(ApiClient.getInstance());
        field.set(ApiClient.getInstance(), client);
        return old;
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
