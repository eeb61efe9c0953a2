package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN library's launcher (see VpnProfile): it hands the profile to
 * OpenVPNService and starts that.
 */
public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.connectedProfile = profile;
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
