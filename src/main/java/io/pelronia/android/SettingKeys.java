package io.pelronia.android;

/**
 * Names of the app's own preferences file and of the settings kept in it.
 */
public class SettingKeys {
    public static final String prefix = "io.pelronia.android";
    // Whether the DNS servers from the provider's list override the VPN's own.
    public static final String keyDns = "io.pelronia.android.dns_override";
    // true for UDP, false for TCP.
    public static final String keyTypeIsUdp = "io.pelronia.android.type_is_udp";
}
