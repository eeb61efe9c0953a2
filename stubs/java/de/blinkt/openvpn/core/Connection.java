package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's connection entry (see VpnProfile): one remote server.
 */
public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
