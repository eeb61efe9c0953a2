package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenVPN library's profile store (see VpnProfile). It keeps the profiles in
 * memory, and the one that VPNLaunchHelper last started.
 */
public class ProfileManager {
    private static ProfileManager instance;
    static VpnProfile connectedProfile;

    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        if (!profiles.contains(profile)) {
            profiles.add(profile);
        }
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        getInstance(context).addProfile(profile);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
