package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenVPN library's config parser (see VpnProfile). It reads the directives of
 * an OpenVPN client config that a profile needs: proto, port, remote and auth-user-pass. Other
 * directives are kept by the engine, which this stand-in does not have, and are passed over.
 */
public class ConfigParser {
    private final List<String[]> directives = new ArrayList<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // Splitting on whitespace keeps quotes inside the words and makes each line of an
            // inline block such as <ca> a directive of its own, whereas the library's parser
            // honours quoted arguments and reads such a block as one option.
            directives.add(line.split("\\s+"));
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile();
        boolean udp = true;
        String port = "1194";
        List<String[]> remotes = new ArrayList<>();
        for (String[] directive : directives) {
            switch (directive[0]) {
                case "proto":
                    udp = isUdp(directive, 1);
                    break;
                case "port":
                    port = portOf(directive, 1);
                    break;
                case "remote":
                    if (directive.length < 2) {
                        throw new ConfigParseError("remote names no server");
                    }
                    remotes.add(directive);
                    break;
                case "auth-user-pass":
                    profile.mUserPassAuth = true;
                    break;
                default:
                    break;
            }
        }
        profile.mConnections = new Connection[remotes.size()];
        for (int i = 0; i < remotes.size(); i++) {
            String[] remote = remotes.get(i);
            Connection connection = new Connection();
            connection.mServerName = remote[1];
            connection.mServerPort = remote.length > 2 ? portOf(remote, 2) : port;
            connection.mUseUdp = remote.length > 3 ? isUdp(remote, 3) : udp;
            profile.mConnections[i] = connection;
        }
        return profile;
    }

    private static boolean isUdp(String[] directive, int index) throws ConfigParseError {
        String proto = directive.length > index ? directive[index] : "";
        if (proto.equals("udp")) {
            return true;
        }
        if (proto.equals("tcp") || proto.equals("tcp-client")) {
            return false;
        }
        throw new ConfigParseError("Unknown protocol: " + String.join(" ", directive));
    }

    private static String portOf(String[] directive, int index) throws ConfigParseError {
        String port = directive.length > index ? directive[index] : "";
        if (!port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535) {
            throw new ConfigParseError("Bad port: " + String.join(" ", directive));
        }
        return port;
    }
}
