/*
 * Tests the VPN screen. On a normal screen it shows the user's header and a two-page pager; on a
 * large screen it shows both fragments side by side. The kept list fragment must drop its view
 * references when its activity is destroyed during a refresh. An empty server list must show an
 * error dialog whose OK button signs out and returns to the splash screen.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import io.pelronia.android.api.ApiClient;
import io.pelronia.android.ui.activity.SplashActivity;
import io.pelronia.android.ui.activity.VpnActivity;
import io.pelronia.android.ui.fragment.VpnDetailFragment;
import io.pelronia.android.ui.fragment.VpnListFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class VpnScreenTest extends AppTestBase {
    @Test
    public void showsUserWithDetailAndListPages() {
        VpnActivity vpn = login().get();
        assertEquals(EMAIL, text(vpn.getWindow().getDecorView(), R.id.info_email_textview));
        assertEquals("Premium", text(vpn.getWindow().getDecorView(), R.id.info_type_textview));
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager(vpn).getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof VpnDetailFragment);
        assertTrue(pages.getItem(1) instanceof VpnListFragment);
        // The pager opens on the detail page, index 0; the list is page 1.
        assertEquals(0, pager(vpn).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsBothSideBySide() {
        VpnActivity vpn = login().get();
        assertTrue(vpn.getSupportFragmentManager().findFragmentById(R.id.vpn_detail_fragment_layout) instanceof VpnDetailFragment);
        assertTrue(vpn.getSupportFragmentManager().findFragmentById(R.id.vpn_list_fragment_layout) instanceof VpnListFragment);
        vpn.onBackPressed();
        // With no page to go back to, back closes the activity.
        assertTrue(vpn.isFinishing());
    }

    @Test
    public void theKeptListPageLetsGoOfAClosedScreen() throws Exception {
        ActivityController<VpnActivity> controller = login();
        // getInstance is static, so the same fragment object is still held after this activity is
        // gone.
        VpnListFragment list = VpnListFragment.getInstance();
        list.onRefresh(); // its answer comes once the screen is closed
        controller.pause().stop().destroy();
        // Gives the pending refresh time to answer after the destroy.
        settle(1000);
        for (String name : new String[]{"vpnListRecyclerView", "mSwipeRefreshLayout", "adapter"}) {
            Field field = VpnListFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            // These private fields are read by reflection. Each must be null, or the kept fragment
            // would still hold the destroyed activity's views.
            assertNull(name, field.get(list));
        }

        // The next VPN screen shows the same page again, with its servers.
        VpnActivity next = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // The page can be null until the pager creates it, so it is checked before its list is
        // read.
        waitFor("the servers", () -> page(next, 1) != null
                && ((RecyclerView) page(next, 1).findViewById(R.id.vpn_list_recyclerview)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void emptyServerListShowsErrorWhoseOkSignsOut() throws Exception {
        login();
        startFresh();
        // The SplashActivity is built but not set up; it serves only to reach the ApiClient.
        ApiClient api = ApiClient.obtain(Robolectric.buildActivity(SplashActivity.class).get());
        // The next VPN screen is given no servers.
        api.setVpnLists(new ArrayList<>());
        VpnActivity vpn = Robolectric.buildActivity(VpnActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(vpn.getString(R.string.some_error_occurs_vpn_list_empty), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button starts the sign-out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        next(vpn, SplashActivity.class);
        assertTrue(vpn.isFinishing());
        assertNull(api.getLoggedUser());
        // Sign-out clears both the client's logged user and the saved e-mail.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("io.pelronia.android", Context.MODE_PRIVATE)
                .contains("io.pelronia.android.email"));
    }
}
