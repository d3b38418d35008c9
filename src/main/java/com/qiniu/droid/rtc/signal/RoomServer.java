/*
 * Tracks the candidate addresses of one room server URL and rotates among them by their recorded
 * successes. The constructor adds the URL itself as an unresolved port-443 address at priority 1
 * and each given IP at priority 3. When no IPs were given, resolveDomain may add DNS results at
 * priority 2, and each of these list changes re-sorts by priority, highest first. nextAddress
 * marks one entry in use and recordResult credits that same entry, so a result is counted against
 * the address most recently handed out.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.engine.DnsProvider;
import com.qiniu.droid.rtc.http.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomServer {

    private List<ServerAddress> addresses = new ArrayList<>();
    private String url;
    private Double score;
    private long latencyMs;

    /**
     * One candidate endpoint with its counters; at most one entry in the list is marked inUse at a
     * time.
     */
    static class ServerAddress {
        InetSocketAddress address;
        int priority;
        int successCount;
        int failCount;
        boolean inUse;

        @Override
        public boolean equals(Object serverAddress) {
            // Equal only when both addresses are non-null and equal. resolveDomain relies on this
            // through contains to skip DNS results already in the list, such as an IP given to the
            // constructor.
            return (serverAddress instanceof RoomServer.ServerAddress) && ((ServerAddress) serverAddress).address != null && address != null ? ((ServerAddress) serverAddress).address.equals(this.address) : false;
        }

        @Override
        public String toString(){
            return "[ address: "+address+"; success: " +successCount +" fail: " +failCount+" ]";
        }
    }

    RoomServer(String url, String[] ips, double score) {
        this.url = url;
        this.score = score;

        // set address from domain
        ServerAddress rawAddress = new ServerAddress();
        // Created unresolved, so getAddress on this entry returns null, and nextAddress and
        // recordResult then return null when it is the one in use.
        rawAddress.address = InetSocketAddress.createUnresolved(this.url, 443);
        rawAddress.priority = 1;
        addresses.add(rawAddress);

        // set address from ips
        if (ips != null && ips.length > 0) {
            for (int i = 0; i < ips.length; i++) {
                try {
                    ServerAddress addrFromIp = new ServerAddress();
                    // An IP that getByName rejects is logged and skipped, so the list may hold
                    // only the raw entry.
                    addrFromIp.address = new InetSocketAddress(InetAddress.getByName(ips[i]), 443);
                    addrFromIp.priority = 3;
                    addresses.add(addrFromIp);
                } catch (UnknownHostException e) {
                    Logger.error("RoomServer", "[ " + ips[i] + "] Get address failed " + e.getMessage());
                }
            }
        }

        Collections.sort(addresses, priorityComparator);
    }

    private static int compareByPriority(ServerAddress a, ServerAddress b) {
        // Descending order: priorities 3, 1, 2 sort to 3, 2, 1.
        return b.priority - a.priority;
    }

    private static int compareBySuccess(ServerAddress a, ServerAddress b) {
        // Descending by successes, so the most successful entry comes first.
        return b.successCount - a.successCount;
    }

    private final Comparator<ServerAddress> priorityComparator = (rhs, lhs) -> compareByPriority(rhs, lhs);
    private final Comparator<ServerAddress> successComparator = (rhs, lhs) -> compareBySuccess(rhs, lhs);

    /**
     * Collections.sort is stable, so entries with equal success counts keep their priority order.
     * The search below runs on the re-sorted list, so "next" is relative to the new order.
     */
    public InetAddress nextAddress() {
        // 对所有记录重新排序
        Collections.sort(addresses, successComparator);
        // 选择使用列表的下一个地址
        int index = 0;
        int i;
        // 遍历所有地址，查找正在使用的地址
        for (i = 0; i < addresses.size(); i++) {
            // Clears the first in-use entry found. i keeps that index, or equals size when no
            // entry is in use.
            if (addresses.get(i).inUse) {
                // 设置该地址为不使用
                addresses.get(i).inUse = false;
                break;
            }
        }
        // 如果遍历完所有元素都没有找到正在使用的地址，或者最后一个地址正在使用，则选取第一个地址
        if (!(i == addresses.size() && !addresses.get(i - 1).inUse)) {
            // 否则选取正在使用地址的下一个地址
            index = (i + 1) % addresses.size();
        }
        // Example with three entries: none in use gives index 0, in use at 1 gives 2, and in use
        // at 2 gives (2+1)%3 = 0.
        addresses.get(index).inUse = true;
        Logger.debug("RoomServer","Address use "+addresses.get(index).toString());
        return addresses.get(index).address.getAddress();
    }

    /**
     * Credits the entry last chosen by nextAddress. Before any nextAddress call no entry is in
     * use, so nothing is counted and null is returned.
     */
    public InetAddress recordResult(boolean isSucc) {
        // 找到inUse == true的address
        for (ServerAddress address : addresses) {
            if (address.inUse) {
                // 设置相应的count
                address.successCount += isSucc ? 1 : 0;
                address.failCount += !isSucc ? 1 : 0;
                return address.address.getAddress();
            }
        }
        return null;
    }

    public void resolveDomain() {
        // More than one entry means IPs came from the constructor or an earlier resolve added
        // results, so DNS is not queried.
        if (addresses.size() > 1){
            Logger.debug("RoomServer","Skip resolveDomain " + url+" when have raw address");
            return;
        }
        Logger.debug("RoomServer","Try resolveDomain " + url);
        try{
            URI uri = new URI(url);
            long resolveStart = System.currentTimeMillis();
            // Queries only with a DnsManager present and a host that isn't already an IP literal.
            if (DnsProvider.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
                try {
                    InetAddress[] addressesFromDns = DnsProvider.getDnsManager().queryInetAdress(new Domain(uri.getHost()));
                    for(InetAddress a : addressesFromDns){
                        ServerAddress serverAddress = new ServerAddress();
                        serverAddress.address = new InetSocketAddress(a,443);
                        serverAddress.priority = 2;
                        // contains uses ServerAddress.equals, so a DNS result already present is
                        // not added twice.
                        if (!addresses.contains(serverAddress)){
                            addresses.add(serverAddress);
                        } else {
                            Logger.debug("RoomServer","Skip merge address " + a.getHostName()+" from dns");
                        }
                    }
                    if (addressesFromDns.length > 0) {
                        // Measured from just before the DNS query to after the merge; it stays
                        // unchanged when DNS returns nothing or throws.
                        latencyMs = System.currentTimeMillis() - resolveStart;
                        // 根据优先级重新排序列表
                        Collections.sort(addresses, priorityComparator);
                    }
                } catch (IOException e) {
                    Logger.warn("RoomServer", "[ " + url + "] dns query inet address failed");
                }
            }
        }catch (URISyntaxException e){
            Logger.error("RoomServer","URISyntaxException "+e.getMessage());
        }
    }

    public long getLatency() {
        return latencyMs;
    }

    public Double getScore() {
        return score;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString(){
        return "[ url: "+url+"; score: "+score + " ]";
    }

    @Override
    public boolean equals(Object serverAddress) {
        // Two servers are equal when both URLs are non-null and equal; score plays no part.
        return (serverAddress instanceof RoomServer) && ((RoomServer) serverAddress).url != null && url != null ? ((RoomServer) serverAddress).url.equals(this.url) : false;
    }
}
