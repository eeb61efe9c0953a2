package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import de.blinkt.openvpn.core.Connection;

/**
 * Stand-in for the OpenVPN library's profile (de.blinkt.openvpn), which is not served here: the
 * settings that ConfigParser reads from a client config, with the members the app uses.
 */
public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public boolean mOverrideDNS;
    public String mDNS1;
    public String mDNS2;
    public Connection[] mConnections = new Connection[0];
    // Set by the config's auth-user-pass: the server asks for a username and password.
    public boolean mUserPassAuth;

    public void setName(String name) {
        mName = name;
    }

    /**
     * R.string.no_error_found when the profile can be started, else the id of what is wrong.
     */
    public int checkProfile(Context context) {
        for (Connection connection : mConnections) {
            if (!TextUtils.isEmpty(connection.mServerName)) {
                return R.string.no_error_found;
            }
        }
        return R.string.no_remote_defined;
    }

    /**
     * 0 when nothing has to be asked; R.string.password when the server wants a username and
     * password and the profile lacks the username, or the password and none is given for this
     * connection. This profile has no private key, so keyPassword is not needed.
     */
    public int needUserPWInput(String keyPassword, String transientPassword) {
        if (mUserPassAuth && (TextUtils.isEmpty(mUsername)
                || (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(transientPassword)))) {
            return R.string.password;
        }
        return 0;
    }
}
