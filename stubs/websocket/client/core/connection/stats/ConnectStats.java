// Stand-in for the websocket client library's per-connect statistics, written from qos.EventReporter's reads.
package websocket.client.core.connection.stats;

public class ConnectStats {
    private final long dnsResolveTime;
    private final boolean dnsTakeEffect;
    private final long connectTime;
    private final boolean connectSuccess;
    private final String nodeInfo;

    public ConnectStats(long dnsResolveTime, boolean dnsTakeEffect, long connectTime, boolean connectSuccess, String nodeInfo) {
        this.dnsResolveTime = dnsResolveTime;
        this.dnsTakeEffect = dnsTakeEffect;
        this.connectTime = connectTime;
        this.connectSuccess = connectSuccess;
        this.nodeInfo = nodeInfo;
    }

    public long getDnsResolveTime() {
        return dnsResolveTime;
    }

    public boolean isDnsTakeEffect() {
        return dnsTakeEffect;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public boolean isConnectSuccess() {
        return connectSuccess;
    }

    public String getNodeInfo() {
        return nodeInfo;
    }
}
