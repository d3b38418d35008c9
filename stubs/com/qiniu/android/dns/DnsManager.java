// Stand-in for the DNS library's resolver, written from RoomServer's and HttpConnection's use;
// lookups go through InetAddress.
package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;

public class DnsManager {

    public static boolean validIP(String host) {
        return host != null && (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":"));
    }

    public InetAddress[] queryInetAdress(Domain domain) throws IOException {
        return InetAddress.getAllByName(domain.domain);
    }
}
