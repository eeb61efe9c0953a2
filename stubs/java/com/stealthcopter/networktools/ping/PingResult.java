package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * Stand-in for the AndroidNetworkTools library's ping result (see Ping).
 */
public class PingResult {
    public final InetAddress ia;
    public boolean isReachable;
    public String error;
    public float timeTaken;

    public PingResult(InetAddress ia) {
        this.ia = ia;
    }

    public boolean hasError() {
        return error != null;
    }
}
