/*
 * Shows a splash layout and, on each start, picks the next screen. It opens VpnActivity when
 * ApiClient already holds a logged user and a server list, and LoginActivity otherwise. The check
 * runs in an AsyncTask's doInBackground, and both routes finish this activity.
 */
package io.pelronia.android.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.pelronia.android.R;
import io.pelronia.android.api.ApiClient;
import io.pelronia.android.model.ServerLocation;
import io.pelronia.android.model.UserAccount;

import java.util.ArrayList;

public class SplashActivity extends AppCompatActivity {
    private ApiClient apiClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... ignores) {
                apiClient = ApiClient.obtain(SplashActivity.this);
                // Same check as LoginActivity.onCreate, so a cached session skips the login screen
                // as well.
                if (apiClient.getLoggedUser() != null && apiClient.getVpnLists() != null) {
                    openMain(apiClient.getLoggedUser(), apiClient.getVpnLists());
                    finish();
                } else {
                    openLogin();
                }
                return null;
            }
        }.execute();
    }

    private void openMain(UserAccount user, ArrayList<ServerLocation> serverLocations) {
        Intent intent = new Intent(this, VpnActivity.class);
        // The launch extras "PAGE" or extra_is_open_detail_directly become
        // extra_is_open_detail_directly=true for VpnActivity, the same way LoginActivity forwards
        // them.
        if (getIntent().hasExtra("PAGE") || getIntent().hasExtra("extra_is_open_detail_directly"))
            intent.putExtra("extra_is_open_detail_directly", true);
        intent.putExtra("extra_user", user);
        startActivity(intent);
        finish();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
