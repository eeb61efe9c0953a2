package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's connection levels (see VpnProfile).
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_NOTCONNECTED
}
