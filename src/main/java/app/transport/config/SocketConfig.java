/*
 * Holds the socket settings for a connection: buffer sizes, SSL, address reuse, linger, timeout,
 * keep-alive, no-delay, traffic class and MTU. The no-argument constructor fills in defaults and
 * the copy constructor duplicates another instance field by field. The class has only getters, so
 * an instance keeps the values it was constructed with.
 */
package app.transport.config;

public class SocketConfig {

    private int sendBufferSize;
    private int receiveBufferSize;
    private boolean useSsl;
    private boolean reuseAddress;
    private int soLinger;
    private int timeoutMs;
    private boolean keepAlive;
    private boolean tcpNoDelay;
    private int trafficClass;
    private int mtu;

    /**
     * Defaults are 128 KiB (131072 bytes) for each buffer, a 3000 ms timeout, linger 0, traffic
     * class 0 and MTU 1500, with reuse, keep-alive and no-delay on and SSL off.
     */
    public SocketConfig() {
        sendBufferSize = 128 * 1024;
        receiveBufferSize = 128 * 1024;
        useSsl = false;
        reuseAddress = true;
        soLinger = 0;
        timeoutMs = 3 * 1000;
        keepAlive = true;
        tcpNoDelay = true;
        trafficClass = 0;
        mtu = 1500;
    }

    /**
     * Copies every field of options one to one; a null options throws NullPointerException on the
     * first field read.
     */
    public SocketConfig(SocketConfig options) {
        this.sendBufferSize = options.sendBufferSize;
        this.receiveBufferSize = options.receiveBufferSize;
        this.useSsl = options.useSsl;
        this.reuseAddress = options.reuseAddress;
        this.soLinger = options.soLinger;
        this.timeoutMs = options.timeoutMs;
        this.keepAlive = options.keepAlive;
        this.tcpNoDelay = options.tcpNoDelay;
        this.trafficClass = options.trafficClass;
        this.mtu = options.mtu;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public boolean isReuseAddress() {
        return reuseAddress;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public int getTrafficClass() {
        return trafficClass;
    }

    public int getMtu() {
        return mtu;
    }
}
