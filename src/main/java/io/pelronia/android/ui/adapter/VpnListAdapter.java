/*
 * Feeds a RecyclerView with server locations, marks one as the chosen server, measures each
 * server's latency and keeps the list sorted in the user's chosen order. The constructor picks the
 * selected item from ConnectionStateRegistry, reads the saved sort order from ApiClient and starts
 * pingAndSort. Its worker thread writes latencies, while the main thread sorts and redraws.
 * visibleVpns holds what is shown and allVpns holds the full list, and setSortOption rebuilds the
 * first from the second. Clicks in ViewHolder either change the selection, which goes to
 * ConnectionStateRegistry and is saved as JSON, or flip a favourite and re-sort.
 */
package io.pelronia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;

import io.pelronia.android.ConnectionStateRegistry;
import io.pelronia.android.R;
import io.pelronia.android.SettingKeys;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.view.CheckableImageView;
import io.pelronia.android.view.CircleImageView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VpnListAdapter extends RecyclerView.Adapter<VpnListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final Activity activity;
    private Picasso picasso;
    /**
     * The rows on screen, in display order; onBindViewHolder and getItemCount index into this
     * list.
     */
    private ArrayList<ServerLocation> visibleVpns;
    /**
     * Every server, including those hidden by the Favourite filter; setSortOption and
     * clearSelection work from this list.
     */
    private ArrayList<ServerLocation> allVpns;
    /**
     * Holds one entry of sortOptions; VpnComparator switches on its text.
     */
    private String sortOption;
    private String[] sortOptions;
    private ApiClient apiClient;

    private SharedPreferences preferences;
    private final String lastSelectKey = "LAST_SELECT_VPN";
    private final String sortKey = "SORT_BY";
    private Gson gson = new Gson();

    public VpnListAdapter(final Activity activity, final ArrayList<ServerLocation> vpnList) {
        this.preferences = activity.getSharedPreferences(SettingKeys.prefix, Context.MODE_PRIVATE);
        this.inflater = LayoutInflater.from(activity);
        this.picasso = Picasso.with(activity);
        // Both fields start as the caller's list object. Until setSortOption makes a copy, sorting
        // visibleVpns also reorders allVpns and the list passed in.
        this.visibleVpns = vpnList;
        this.allVpns = vpnList;
        this.activity =activity;

        // An empty list selects nothing and sends nothing to ConnectionStateRegistry.
        if (vpnList.size() > 0) {
            // select the pending or current server if it is listed, else the first one
            if (ConnectionStateRegistry.pendingState != null && ConnectionStateRegistry.currentState == null && visibleVpns.contains(ConnectionStateRegistry.pendingState)
                || ConnectionStateRegistry.pendingState != null && ConnectionStateRegistry.currentState != null && ConnectionStateRegistry.pendingState.equals(ConnectionStateRegistry.currentState) && visibleVpns.contains(ConnectionStateRegistry.pendingState)){
                // Reached when the pending server is listed and either there is no current server
                // or it equals the current one. A pending server that differs from a current one
                // falls to the next branch. Every other item is cleared.
                for (ServerLocation vpn : visibleVpns) {
                    if (vpn.equals(ConnectionStateRegistry.pendingState)){
                        vpn.setSelected(true);

                        ConnectionStateRegistry.updateState(vpn, false);
                    } else {
                        vpn.setSelected(false);
                    }
                }
            } else if (ConnectionStateRegistry.currentState != null && visibleVpns.contains(ConnectionStateRegistry.currentState)){
                for (ServerLocation vpn : visibleVpns) {
                    if (vpn.equals(ConnectionStateRegistry.currentState)){
                        vpn.setSelected(true);

                        ConnectionStateRegistry.updateState(vpn, false);
                    } else {
                        vpn.setSelected(false);
                    }
                }
            } else {
                 // Neither server is listed, so the first item in the caller's order is taken,
                 // before any sort has run.
                 ServerLocation vpn = vpnList.get(0);
                 vpn.setSelected(true);
                 ConnectionStateRegistry.updateState(vpn, false);
            }
        }

        this.sortOptions = activity.getResources().getStringArray(R.array.sort_options_array);
        this.apiClient = ApiClient.getInstance();
        sortOption = apiClient.getSortOrder();
        // An empty saved order falls back to the first entry of sort_options_array.
        if( sortOption !=null && sortOption.isEmpty()) {
            sortOption = sortOptions[0];  // Default to the first sort option
        }
        // Pinging runs in the background, once the sort option is known. Latencies and the sorted
        // order reach the screen later, through notifyDataSetChanged on the UI thread.
        pingAndSort();
    }

    /**
     * Returns a new list of the favourites in their input order, and leaves the input unchanged.
     */
    private ArrayList<ServerLocation> filterFavourites(ArrayList<ServerLocation> vpnList) {
        ArrayList<ServerLocation> favourites = new ArrayList<>();
        for (ServerLocation vpn : vpnList) {
            if (vpn.getFavorite()) {
                favourites.add(vpn);
            }
        }
        return favourites;
    }


    private void pingAndSort() {
        // A copy, taken here on the main thread: that thread may sort the list while the worker
        // pings.
        final ArrayList<ServerLocation> toPing = new ArrayList<>(visibleVpns);
        // The copy holds the same ServerLocation objects, so the latencies the worker sets are the
        // ones the main thread later sorts on and shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (final ServerLocation loc : toPing) {
                        try {
                            // Sends two pings with a 2000 ms timeout. timeTaken is cut to whole
                            // milliseconds, so 23.7 becomes 23. -2 is the value that bind shows as
                            // ping_failed.
                            final PingResult result = Ping.onAddress(loc.getPingDns()).setTimeOutMillis(2000).setTimes(2).doPing();
                            // A host that can't be resolved counts as a failed ping, and the loop
                            // moves on to the next server.
                            if (!result.hasError()) loc.setLatency((int) result.timeTaken);
                            else loc.setLatency(-2);
                        }
                        catch (final UnknownHostException e) {
                            loc.setLatency(-2);
                        }
                    }
                } catch (final Exception e) {
                    // Any other exception ends the loop, and servers not yet reached keep the
                    // latency they had.
                    e.printStackTrace();
                } finally {
                    try {
                        // This runs in finally, so the sort and refresh happen even when the ping
                        // loop stopped on an exception.
                        // The sort and RecyclerView change notifications must run on the main
                        // thread, where the list is also read and sorted.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Sorts by whatever sortOption holds when this runs, not by its
                                // value when the ping started.
                                Collections.sort(visibleVpns,new VpnComparator());
                                notifyDataSetChanged();
                            }
                        });

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * All items are cleared, those hidden by the Favourite filter too, so one stays selected.
     */
    private void clearSelection() {
        for (ServerLocation vpn : allVpns) {
            vpn.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position counts within visibleVpns, so under the Favourite filter it is not an index
        // into allVpns.
        holder.bind(visibleVpns.get(position), position);
    }

    @Override
    public VpnListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_server_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return visibleVpns.size();
    }

    public void setSortOption(int position) {
        // position is a spinner index. The spinner is filled from the same sort_options_array, so
        // both indices point at the same text.
        sortOption = sortOptions[position];
        apiClient.setSortOrder(sortOption);  // Save the selected sort option

        // Starting from allVpns each time lets a switch away from Favourite bring hidden servers
        // back. With five servers and two favourites, Favourite shows two, and Name then shows all
        // five again.
        visibleVpns = new ArrayList<>(allVpns);  // Reset visibleVpns to include all VPNs
        // Every item in the filtered list is a favourite, so compareFavouritesFirst falls through
        // to name order.
        if (sortOption.equals("Favourite")) {
            visibleVpns = filterFavourites(visibleVpns);
        }
        Collections.sort(visibleVpns, new VpnComparator());
        notifyDataSetChanged();
    }


    public class VpnComparator implements Comparator<ServerLocation> {
        private int compareByName(ServerLocation vpn1, ServerLocation vpn2) {
            return vpn1.getName().compareToIgnoreCase(vpn2.getName());
        }

        private int compareByLatency(ServerLocation vpn1, ServerLocation vpn2) {
            // Any negative latency, pinging or failed, sorts after every measured one, and such
            // items are ordered by name among themselves. For latencies 40, -2 and 15 the order is
            // 15, 40, -2.
            if (vpn1.getLatency()<0 && vpn2.getLatency()<0) return vpn1.getName().compareToIgnoreCase(vpn2.getName());
            if (vpn1.getLatency()<0) return 1;
            if (vpn2.getLatency()<0) return -1;
            return vpn1.getLatency() - vpn2.getLatency();

        }

        private int compareFavouritesFirst(ServerLocation vpn1, ServerLocation vpn2) {
            // Favourites come before non-favourites, and two items of the same kind are ordered by
            // name.
            if (vpn1.getFavorite() && !vpn2.getFavorite()) return -1;
            if (!vpn1.getFavorite() && vpn2.getFavorite()) return 1;
            return compareByName(vpn1, vpn2);  // Second criterion: Server Name
        }

        @Override
        public int compare(ServerLocation vpn1, ServerLocation vpn2) {
            // Any text other than these three cases gets latency order.
            switch (sortOption) {
                case "Latency":
                    return compareByLatency(vpn1, vpn2);
                case "Name":
                    return compareByName(vpn1, vpn2);
                case "Favourite":
                    return compareFavouritesFirst(vpn1,vpn2);
                default:
                    return compareByLatency(vpn1, vpn2);
            }
        }
    }


    /**
     * Its view fields are filled by VpnListAdapter$ViewHolder_ViewBinding through
     * ButterKnife.bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.flag_imagview)
        CircleImageView flagImageView;
        @BindView(R.id.vpn_name_textview)
        TextView vpnNameTextView;
        @BindView(R.id.vpn_ping_textview)
        TextView vpnPingTextView;
        @BindView(R.id.select_button)
        Button selectButton;
        @BindView(R.id.tag_button)
        CheckableImageView tagButton;
        @BindView(R.id.item_main)
        View itemMainView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(final ServerLocation vpn, final int position) {

            // Listeners are set again on each bind because a recycled holder may show another
            // server. Each closure captures the vpn of this bind.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // clearSelection has just set every flag to false, so the toggle below always
                    // ends with this item selected. Its notifyDataSetChanged also rebinds the
                    // rows, which hides this row's select button.
                    clearSelection();
                    vpn.setSelected(!vpn.getSelected());
                    itemMainView.setSelected(vpn.getSelected());

                    ConnectionStateRegistry.setState(vpn);

                    // Stores the chosen server as JSON under LAST_SELECT_VPN, in the preferences
                    // opened in the constructor.
                    preferences.edit().putString(lastSelectKey, gson.toJson(vpn)).apply();
                }
            });

            tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vpn.setFavorite(!vpn.getFavorite());
                    // Under the Favourite filter, an item that is no longer a favourite stays in
                    // visibleVpns. It drops out only when setSortOption rebuilds the list.
                    Collections.sort(visibleVpns,new VpnComparator());  // This line will re-sort the VPN list whenever a favorite status changes.
                    notifyDataSetChanged();
                }
            });

            tagButton.setChecked(vpn.getFavorite());

            picasso.load(vpn.getCountryIcon())
                .placeholder(R.drawable.placeholder_loading)
                .error(R.drawable.placeholder_failed)
                .into(flagImageView);

            itemMainView.setSelected(vpn.getSelected());
            // The selected row hides its button, so a server can't be picked while it is already
            // chosen.
            selectButton.setVisibility(vpn.getSelected() ? View.GONE : View.VISIBLE);
            vpnNameTextView.setText(vpn.getLocation());
            // -1 shows the pinging text and -2 the failure text. Any other value, such as 42, is
            // shown through format_ping.
            if (vpn.getLatency() == -1) vpnPingTextView.setText(R.string.pinging);
            else if (vpn.getLatency() == -2) vpnPingTextView.setText(R.string.ping_failed);
            else vpnPingTextView.setText(String.format(activity.getString(R.string.format_ping), vpn.getLatency()));
        }
    }

}
