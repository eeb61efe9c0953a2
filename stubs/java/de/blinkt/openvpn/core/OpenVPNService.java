package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN library's service (see VpnProfile). The VPN engine is a device and is
 * not rebuilt: started for the profile that VPNLaunchHelper hands on, this service reports the
 * levels a connection passes through, to VpnStatus's listeners and as the
 * de.blinkt.openvpn.VPN_STATUS broadcast; stopVPN reports LEVEL_NOTCONNECTED. It answers the
 * app's io.pelronia.GET_STATUS broadcast with the last level.
 */
public class OpenVPNService extends Service {
    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            ProfileManager.setConntectedVpnProfileDisconnected(OpenVPNService.this);
            report("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    private final BroadcastReceiver statusRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcast(VpnStatus.getLastLevel());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(statusRequestReceiver, new IntentFilter("io.pelronia.GET_STATUS"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusRequestReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.connectedProfile;
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        report("CONNECTING", profile.mName, ConnectionStatus.LEVEL_START);
        report("CONNECTED", profile.mName, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private void report(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
        broadcast(level);
    }

    private void broadcast(ConnectionStatus level) {
        Intent status = new Intent("de.blinkt.openvpn.VPN_STATUS");
        status.setPackage(getPackageName());
        status.putExtra("status", level.name());
        sendBroadcast(status);
    }
}
