// Stand-in for the DNS library's resolver, written from RoomServer's and HttpConnection's use;
// lookups go through InetAddress and give addresses without a host name, as a resolver's answers are.
package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsManager {

    public static boolean validIP(String host) {
        return host != null && (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":"));
    }

    public InetAddress[] queryInetAdress(Domain domain) throws IOException {
        if (domain.domain == null || domain.domain.isEmpty()) {
            throw new UnknownHostException("no host name");
        }
        InetAddress[] addresses = InetAddress.getAllByName(domain.domain);
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = InetAddress.getByAddress(addresses[i].getAddress());
        }
        return addresses;
    }
}
