/*
 * Gathers the textual IP addresses of this machine's network interfaces. Only interfaces reported
 * as up contribute, and every address on them is included, loopback and IPv6 alike. A
 * SocketException from the interface queries reaches the caller.
 */
package app.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkAddresses {

    public static List<String> listIpAddresses() throws SocketException {

        List<String> result = new ArrayList<>();

        for(NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {

            if(intf.isUp()) {
                for(InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    result.add(addr.getHostAddress());
                }
            }
        }

        return result;
    }

}
