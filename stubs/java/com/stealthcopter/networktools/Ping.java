package com.stealthcopter.networktools;

import com.stealthcopter.networktools.ping.PingResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the ping of the AndroidNetworkTools library (com.stealthcopter.networktools),
 * which is not served here. It pings through InetAddress.isReachable, which sends ICMP echo
 * requests where the process may and else tries the host's echo port.
 */
public class Ping {
    private final String address;
    private int timeOutMillis = 1000;
    private int times = 1;

    private Ping(String address) {
        this.address = address;
    }

    public static Ping onAddress(String address) {
        return new Ping(address);
    }

    public Ping setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public Ping setTimes(int times) {
        this.times = times;
        return this;
    }

    /**
     * Pings the host the set number of times, one after another. The result's timeTaken is the
     * mean time of the replies in milliseconds; with no reply at all it has an error.
     */
    public PingResult doPing() throws UnknownHostException {
        InetAddress host = InetAddress.getByName(address);
        PingResult result = new PingResult(host);
        int replies = 0;
        float total = 0;
        for (int i = 0; i < times; i++) {
            long start = System.nanoTime();
            try {
                if (host.isReachable(timeOutMillis)) {
                    total += (System.nanoTime() - start) / 1e6f;
                    replies++;
                }
            } catch (IOException e) {
                result.error = e.toString();
            }
        }
        if (replies > 0) {
            result.isReachable = true;
            result.timeTaken = total / replies;
            result.error = null;
        } else if (result.error == null) {
            result.error = "Timed out";
        }
        return result;
    }
}
