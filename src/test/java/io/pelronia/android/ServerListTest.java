/*
 * Drives the VPN screen's server list page through Robolectric after a login, once the rows' pings
 * have finished. It reads the rows back from the RecyclerView and checks the ping texts, the sort
 * order and its saved value, favourites and selection. The helpers build on one another: list
 * finds the recycler view on the pager's second page, rows lays it out and gathers one text view
 * per adapter position, and row finds a row by its location name. Shared preferences are read
 * directly to check what the app has stored.
 */
package io.pelronia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.ui.activity.VpnActivity;
import io.pelronia.android.ui.adapter.VpnListAdapter;
import io.pelronia.android.ui.fragment.VpnListFragment;
import io.pelronia.android.view.CheckableImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ServerListTest extends AppTestBase {
    private static RecyclerView list(VpnActivity vpn) {
        // The view is looked up again on every call, so a list rebuilt by a refresh is found as
        // well.
        return page(vpn, 1).findViewById(R.id.vpn_list_recyclerview);
    }

    /** The rows' texts, in the order the list shows them. */
    private static List<String> rows(VpnActivity vpn, int id) {
        RecyclerView list = list(vpn);
        // The list is measured and laid out in a tall fixed frame so that each adapter position
        // has a bound view holder. Without this, findViewHolderForAdapterPosition gives null and
        // the loop below fails.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<String> texts = new ArrayList<>();
        // Walks adapter positions, so the texts follow the adapter's current sort or filter, not
        // the order of vpnList.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, id));
        }
        return texts;
    }

    private static View row(VpnActivity vpn, String location) {
        List<String> locations = rows(vpn, R.id.vpn_name_textview);
        // The position comes from the row's shown name, so this keeps working under any sort. The
        // name must be among the shown rows.
        return list(vpn).findViewHolderForAdapterPosition(locations.indexOf(location)).itemView;
    }

    /** Waits until the list's pings have ended, so that they change no latency later. */
    private static VpnActivity pinged(VpnActivity vpn) {
        // A row counts as pinged only when its text is digits followed by " ms". The pinging and
        // failed-ping texts don't match this.
        waitFor("the pings", () -> rows(vpn, R.id.vpn_ping_textview).stream().allMatch(t -> t.matches("\\d+ ms")));
        settle(300);
        return vpn;
    }

    private static VpnActivity loginAndPing() {
        return pinged(login().get());
    }

    @Test
    public void rowsShowEachServerWithItsPing() {
        VpnActivity vpn = loginAndPing();
        assertEquals(3, rows(vpn, R.id.vpn_name_textview).size());
        // The names are checked as a set, because the default order may follow the measured pings.
        assertTrue(rows(vpn, R.id.vpn_name_textview).containsAll(List.of("Frankfurt", "Amsterdam", "New York")));

        // -1 is still pinging, -2 a failed ping.
        vpn.vpnList.get(0).setLatency(-1);
        vpn.vpnList.get(1).setLatency(-2);
        // Changing a latency doesn't redraw the row; notifying rebinds every row. The checks below
        // expect rows 0 and 1 to still be vpnList's first two servers, so the rebind is not
        // expected to re-sort.
        list(vpn).getAdapter().notifyDataSetChanged();
        List<String> pings = rows(vpn, R.id.vpn_ping_textview);
        assertEquals(vpn.getString(R.string.pinging), pings.get(0));
        assertEquals(vpn.getString(R.string.ping_failed), pings.get(1));
    }

    @Test
    public void sortOptionOrdersTheListAndIsKept() throws Exception {
        VpnActivity vpn = loginAndPing();
        ((Spinner) page(vpn, 1).findViewById(R.id.sort_spinner)).setSelection(1); // Name
        // The expected order is the one the app's name sort gives for these servers, which is not
        // the alphabetical order of the shown locations. The test waits for it rather than
        // checking at once, because the re-sort is not expected to show immediately.
        waitFor("the name order", () -> rows(vpn, R.id.vpn_name_textview).equals(List.of("Frankfurt", "Amsterdam", "New York")));
        // The sort is stored by its label, "Name", not by the spinner index.
        assertEquals("Name", RuntimeEnvironment.getApplication().getSharedPreferences("BVPN", 0).getString("SORT_BY", null));

        // The next start shows the saved order again.
        startFresh();
        // Pinging finishes before the latencies are set by hand below, so a late ping can't
        // overwrite them.
        VpnActivity next = pinged(Robolectric.buildActivity(VpnActivity.class).setup().get());
        // The spinner's position 1 is restored from the saved "Name".
        assertEquals(1, ((Spinner) page(next, 1).findViewById(R.id.sort_spinner)).getSelectedItemPosition());

        // Latency: measured servers first, fastest first; -1 and -2 after them, by name.
        VpnListAdapter adapter = (VpnListAdapter) list(next).getAdapter();
        next.vpnList.get(0).setLatency(40);
        next.vpnList.get(1).setLatency(-2);
        next.vpnList.get(2).setLatency(15);
        adapter.setSortOption(0);
        // Worked case: New York at 15 ms comes first, then Frankfurt at 40 ms, and Amsterdam
        // (failed, -2) comes last. setSortOption re-sorts synchronously, which is why no wait is
        // needed here.
        assertEquals(List.of("New York", "Frankfurt", "Amsterdam"), rows(next, R.id.vpn_name_textview));
    }

    @Test
    public void favouriteIsSavedAndKeptAcrossRefresh() {
        VpnActivity vpn = loginAndPing();
        row(vpn, "Amsterdam").findViewById(R.id.tag_button).performClick();
        // The row is looked up again after the click, since the click may rebind it.
        assertTrue(((CheckableImageView) row(vpn, "Amsterdam").findViewById(R.id.tag_button)).isChecked());
        String tagged = RuntimeEnvironment.getApplication().getSharedPreferences("BVPN", 0).getString("TAGGED_VPN", "");
        // The stored favourites hold the server's ping DNS name.
        assertTrue(tagged.contains("nl.vpn.service.example"));

        // Favourite lists the favourites, first.
        ((Spinner) page(vpn, 1).findViewById(R.id.sort_spinner)).setSelection(2);
        // With a single favourite, the favourite sort shows only that row.
        waitFor("the favourites", () -> rows(vpn, R.id.vpn_name_textview).equals(List.of("Amsterdam")));

        // Pull to refresh fetches the list again; the favourite stays marked.
        RecyclerView.Adapter<?> before = list(vpn).getAdapter();
        VpnListFragment.getInstance().onRefresh();
        // A refresh installs a new adapter, so a different adapter instance shows that the new
        // list has arrived.
        waitFor("a new list", () -> list(vpn).getAdapter() != before);
        assertFalse(((SwipeRefreshLayout) page(vpn, 1).findViewById(R.id.swipe_container)).isRefreshing());
        ((Spinner) page(vpn, 1).findViewById(R.id.sort_spinner)).setSelection(0);
        // Option 0 brings all three servers back, so non-favourite rows can be checked too.
        waitFor("the whole list", () -> rows(vpn, R.id.vpn_name_textview).size() == 3);
        // The new list's tag marks must come from the stored favourites.
        assertTrue(((CheckableImageView) row(vpn, "Amsterdam").findViewById(R.id.tag_button)).isChecked());
        assertFalse(((CheckableImageView) row(vpn, "Frankfurt").findViewById(R.id.tag_button)).isChecked());
    }

    @Test
    public void selectMarksOneRowSavesItAndShowsItOnTheDetailPage() {
        VpnActivity vpn = loginAndPing();
        pager(vpn).setCurrentItem(1);
        // The test switches to the list page first, so that the page change which selecting causes
        // can be seen.
        row(vpn, "New York").findViewById(R.id.select_button).performClick();

        List<String> locations = rows(vpn, R.id.vpn_name_textview);
        for (int i = 0; i < locations.size(); i++) {
            View row = row(vpn, locations.get(i));
            boolean chosen = locations.get(i).equals("New York");
            assertEquals(chosen, row.findViewById(R.id.item_main).isSelected());
            // Exactly one row is selected, and only that row hides its select button.
            assertEquals(chosen ? View.GONE : View.VISIBLE, row.findViewById(R.id.select_button).getVisibility());
        }
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingKeys.prefix, Context.MODE_PRIVATE).getString("LAST_SELECT_VPN", "");
        // LAST_SELECT_VPN holds the ServerLocation as Gson JSON; it is decoded to compare its ping
        // DNS name.
        assertEquals("us.vpn.service.example", new Gson().fromJson(saved, ServerLocation.class).getPingDns());
        waitFor("the detail page", () -> pager(vpn).getCurrentItem() == 0
                && text(page(vpn, 0), R.id.vpn_name_textview).equals("New York"));

        page(vpn, 0).findViewById(R.id.change_button).performClick();
        // The change button returns the pager to the list page.
        assertEquals(1, pager(vpn).getCurrentItem());

        // A list fetched again keeps the shown server selected.
        RecyclerView.Adapter<?> before = list(vpn).getAdapter();
        VpnListFragment.getInstance().onRefresh();
        waitFor("a new list", () -> list(vpn).getAdapter() != before);
        // The selection must survive the new adapter that the refresh brings.
        assertTrue(row(vpn, "New York").findViewById(R.id.item_main).isSelected());
        assertFalse(row(vpn, "Frankfurt").findViewById(R.id.item_main).isSelected());
    }
}
