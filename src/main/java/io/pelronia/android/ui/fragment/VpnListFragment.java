/*
 * Shows the server list with a sort spinner and pull-to-refresh, and keeps one shared instance
 * through getInstance. onCreateView binds the views, sets the spinner to the saved sort order and
 * calls setupAdapter. setupAdapter builds a VpnListAdapter from the activity's vpnList, or fetches
 * a list through ApiClient when the activity has none. Spinner picks go to the adapter's
 * setSortOption, and a swipe fetches a fresh list. onDestroyView unbinds the views, so callbacks
 * that arrive afterwards must check for null views.
 */
package io.pelronia.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.pelronia.android.R;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.ui.activity.VpnActivity;
import io.pelronia.android.ui.adapter.VpnListAdapter;

import java.util.ArrayList;

/**
 * Fragment listing the VPN servers.
 * The activity containing this fragment must implement
 * the {@link VpnListFragment.OnFragmentInteractionListener} interface.
 */
public class VpnListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.vpn_list_recyclerview)
    RecyclerView vpnListRecyclerView;
    @BindView(R.id.title_textview)
    TextView titleTextView;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.sort_spinner)
    Spinner mSortSpinner;

    private VpnListAdapter adapter;
    private Unbinder unbinder;
    private OnFragmentInteractionListener listener;
    /**
     * Set once by getInstance and then reused, so fields such as apiClient carry over from one
     * screen to the next.
     */
    private static VpnListFragment instance;
    private ApiClient apiClient;


    private void setupAdapter(){

        // The host must be a VpnActivity; any other activity makes this cast throw
        // ClassCastException.
        VpnActivity activity =  (VpnActivity) getActivity();
        // A null or empty list on the activity leads to a network fetch instead.
        if (activity.vpnList!=null && activity.vpnList.size()>0){
            adapter = new VpnListAdapter(getActivity(), activity.vpnList);
            vpnListRecyclerView.setAdapter(adapter);
        } else {
            // no server list yet, so load it here
            loadVpns(false);
        }
    }


    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static VpnListFragment getInstance(){
        if(instance==null){
            instance = new VpnListFragment();
        }

        return instance;
    }


    /**
     * refresh switches the swipe spinner on and off. The initial load leaves it alone. On failure
     * the current adapter is kept. An answer that arrives once the view is gone is dropped.
     */
    private void loadVpns(final boolean refresh) {
        if (refresh) mSwipeRefreshLayout.setRefreshing(true);
        // apiClient is replaced on each load, and onCreateView reuses it when it is set.
        apiClient = ApiClient.obtain(getActivity());
        apiClient.fetchServerList(new ApiClient.ServerListCallback() {
            @Override
            public void onSuccess(final ArrayList<ServerLocation> vpnList) {
                if (vpnListRecyclerView == null) return;
                // Each successful fetch builds a new adapter, which starts its own ping pass and
                // replaces any earlier list.
                adapter = new VpnListAdapter(getActivity(), vpnList);
                vpnListRecyclerView.setAdapter(adapter);
                if (refresh) mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(String message) {
                // The null check covers a failure that arrives after onDestroyView has unbound the
                // views.
                if (refresh && mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
            }

        });
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the interface fails here at attach time, with the host's
        // toString in the message.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onRefresh() {
        loadVpns(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vpn_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        vpnListRecyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sort_options_array, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSortSpinner.setAdapter(sortAdapter);
        mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    adapter.setSortOption(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        // A client left by an earlier loadVpns on this shared instance is kept.
        if (apiClient == null) {
            apiClient = ApiClient.obtain(getActivity());
        }

        String sortOrder = apiClient.getSortOrder();
        if (sortOrder != null) {
            // getPosition matches the saved text against the spinner entries, which come from the
            // same sort_options_array the adapter uses.
            int spinnerPosition = sortAdapter.getPosition(sortOrder);
            mSortSpinner.setSelection(spinnerPosition);
        }

        // Runs once the views are bound, because setupAdapter and its fetch callback use
        // vpnListRecyclerView.
        setupAdapter();

        return view;
    }


    /**
     * The one shared fragment outlives its screen, so it lets go of the views and the adapter,
     * which hold that screen's activity. onCreateView binds and builds them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        adapter = null;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs setupAdapter on every resume, so the list is rebuilt from the activity's current
        // vpnList, with a fresh ping pass, each time the screen returns.
        setupAdapter();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
