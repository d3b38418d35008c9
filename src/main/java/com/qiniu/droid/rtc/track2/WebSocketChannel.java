/*
 * Races several signaling endpoints at once and keeps the first socket that opens as the single
 * active connection, closing the others. Outgoing messages queue until onAuthorized and then go
 * out through the active socket. Incoming messages and state changes are posted to the handler's
 * thread before they reach the WebSocketChannelListener. State moves from NEW to CONNECTED
 * (handleConnected) and then to AUTHORIZED (onAuthorized), and it can also move to CLOSED or
 * ERROR; connect and reconnect only proceed from NEW or CLOSED. The lock guards the closed flag
 * and the choice of active connection, which socket callbacks change from their own threads.
 */
package com.qiniu.droid.rtc.track2;

import app.transport.channel.ConnectionListener;
import app.transport.channel.TransportChannel;
import app.transport.net.client.SocketClient;
import app.transport.net.client.error.TransportException;

import android.os.Handler;

import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.signal.RoomServer;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WebSocket client implementation.
 * Methods that check the thread must be called from the looper thread
 * of the handler passed in the constructor, otherwise an exception is thrown.
 * Listener events are dispatched on the same thread.
 */
public class WebSocketChannel {
    private static final String TAG = "WebSocketChannel";

    private final Handler handler;
    /**
     * The connection that won the race. It is null until a socket opens, and onOpen removes the
     * winner from connections, so it is never in that list.
     */
    private Connection activeConnection;
    /**
     * A copy-on-write list lets ConnectionObserver.discard remove entries from socket callback
     * threads while other code iterates the list.
     */
    private final List<Connection> connections;
    /**
     * Holds messages passed to send before AUTHORIZED; onAuthorized flushes them in insertion
     * order.
     */
    private final LinkedList<String> pendingMessages;
    private WebSocketChannelListener listener;
    private ChannelState state;
    /**
     * Set by the first onChannelClosed of an attempt and reset by connect and reconnect. It is
     * always read and written under lock.
     */
    private boolean closed;
    private final Object lock = new Object();

    /**
     * Possible WebSocket connection states.
     */
    public enum ChannelState {
        NEW, CONNECTED, AUTHORIZED, CLOSED, ERROR
    }

    /**
     * One candidate endpoint. connecting is true from connectAll until that socket's first onOpen
     * or onClosed callback.
     */
    static class Connection {
        ConnectionListener socket;
        TransportChannel socketListener;
        RoomServer request;
        boolean connecting;
    }

    public WebSocketChannel(Handler handler, WebSocketChannelListener listener) {
        this.handler = handler;
        this.listener = listener;
        connections = new CopyOnWriteArrayList<>();
        pendingMessages = new LinkedList<>();
        state = ChannelState.NEW;
    }

    public ChannelState getState() {
        return state;
    }

    /**
     * Builds one Connection per signaling entry and starts them all in parallel. With an empty
     * list no socket starts, 0 errors equals 0 connections, and notifyError fires with an empty
     * message.
     */
    public void connect(List<RoomServer> signalings) {
        checkThread();
        if (state != ChannelState.NEW && state != ChannelState.CLOSED) {
            Logger.error(TAG, "WebSocket is already connected, state " + state);
            return;
        }
        // Drops candidates from any earlier attempt and clears the winner so the next socket to
        // open can become active.
        connections.clear();
        activeConnection = null;
        synchronized (lock) {
            this.closed = false;
        }

        for (int i = 0; i < signalings.size(); i++) {
            Connection connection = new Connection();
            connection.request = signalings.get(i);
            connection.request.resolveDomain();
            connection.socketListener = new ConnectionObserver(connection);
            connection.socket = new SocketClient();
            connections.add(connection);
        }
        connectAll("connect");
    }

    /**
     * Reuses the previous winner when there is one and passes skipVerification through. Otherwise
     * it restarts whatever candidates remain in connections; the list is not rebuilt here.
     */
    public void reconnect(boolean skipVerification) {
        checkThread();
        if (state != ChannelState.NEW && state != ChannelState.CLOSED) {
            Logger.error(TAG, "WebSocket is already connected, state " + state);
            return;
        }

        synchronized (lock) {
            this.closed = false;
        }

        if (activeConnection != null) {
            Logger.info(TAG, "Start reconnect WebSocket");
            try {
                activeConnection.socket.connect(
                        activeConnection.request.getUrl(),
                        activeConnection.request.nextAddress(),
                        activeConnection.socketListener,
                        skipVerification,
                        activeConnection.request.getLatency());
            } catch (TransportException e) {
                // A single failing socket raises the error at once, whereas connectAll needs every
                // candidate to fail.
                notifyError("WebSocket connection error: " + e.getMessage());
            }
        } else {
            connectAll("reattempt");
        }
    }

    /**
     * Reports an error only when every candidate throws synchronously. For example, with three
     * candidates of which two throw, errorCount is 2 and not 3, so no error is raised and the
     * third may still open. The failure texts are joined into one message.
     */
    private void connectAll(String reason) {
        Logger.info(TAG, "Start connecting WebSocket for [" + reason +"]");
        StringBuilder sb = new StringBuilder();
        int errorCount = 0;
        for (Connection c : connections) {
            // Set before connect so that an onClosed from another candidate counts this one as
            // still pending. connectAll always passes false for skipVerification.
            c.connecting = true;
            try {
                c.socket.connect(
                        c.request.getUrl(),
                        c.request.nextAddress(),
                        c.socketListener,
                        false,
                        c.request.getLatency());
            } catch (TransportException e) {
                Logger.error(TAG, "WebSocket connection error: " + e.getMessage());
                sb.append(" { connect " + c.request + " error: " + e.getMessage() + "}");
                errorCount ++;
            }
        }
        if (errorCount == connections.size()) {
            notifyError(sb.toString());
        }
    }

    /**
     * Does not check the thread. sendNow dereferences activeConnection, so a winner must already
     * exist.
     */
    public void onAuthorized() {
        state = ChannelState.AUTHORIZED;
        for (String msg : pendingMessages) {
            sendNow(msg);
        }
        pendingMessages.clear();
    }

    /**
     * From AUTHORIZED, msg is sent as a last message and the state drops to CONNECTED, so the
     * close branch below also runs.
     */
    public void disconnect(String msg, boolean waitForComplete) {
        checkThread();
        Logger.debug(TAG, "Disconnect WebSocket. State: " + state);
        if (state == ChannelState.AUTHORIZED) {
            send(msg);
            state = ChannelState.CONNECTED;
        }
        if (state == ChannelState.CONNECTED || state == ChannelState.ERROR) {
            // ERROR can be reached before any connection opened, leaving activeConnection null.
            if (activeConnection != null) {
                activeConnection.socket.disconnect();
            }
            state = ChannelState.CLOSED;

            // Wait for the websocket close event.
            if (waitForComplete) {
                // Waits at most one 500 ms period, because the break leaves the loop after the
                // first wait whether it was notified or timed out. An interrupt goes round the
                // loop again while closed is still false.
                synchronized (lock) {
                    while (!closed) {
                        try {
                            lock.wait(500);
                            break;
                        } catch (InterruptedException e) {
                            Logger.error(TAG, "Wait error: " + e.toString());
                        }
                    }
                }
            }
        }

        // Closes the losing candidates; the winner is not among them because onOpen removed it.
        for (Connection c : connections) {
            c.socket.disconnect();
        }
        Logger.debug(TAG, "Disconnecting WebSocket done.");
    }

    /**
     * Works like disconnect without the last message or the wait. Only CONNECTED and ERROR are
     * moved to CLOSED here.
     */
    public void disconnectNow() {
        checkThread();
        Logger.debug(TAG, "Disconnect WebSocket. State: " + state);
        if (state == ChannelState.CONNECTED || state == ChannelState.ERROR) {
            if (activeConnection != null) {
                activeConnection.socket.disconnect();
            }
            state = ChannelState.CLOSED;
        }

        for (Connection c : connections) {
            c.socket.disconnect();
        }
        Logger.debug(TAG, "Disconnect WebSocket done.");
    }

    public void send(String message) {
        checkThread();
        // Messages are queued in NEW and CONNECTED, dropped with a log in ERROR and CLOSED, and
        // written directly only in AUTHORIZED.
        switch (state) {
            case NEW:
            case CONNECTED:
                pendingMessages.add(message);
                break;
            case ERROR:
            case CLOSED:
                Logger.error(TAG, "WebSocket send() in error or closed. state : " + message);
                return;
            case AUTHORIZED:
                sendNow(message);
                break;
        }
    }

    /**
     * Skips both the state check and the thread check and writes straight to the active socket.
     */
    public void sendNow(String message) {
        activeConnection.socket.send(message);
    }

    private void notifyError(final String errorMessage) {
        Logger.error(TAG, errorMessage);
        // Posting makes handleError run later on the handler thread, after the current call
        // returns.
        handler.post(() -> handleError(errorMessage));
    }

    private void handleError(String errorMessage) {
        // Calls listener.onError once per entry into ERROR; further errors are ignored until the
        // state leaves ERROR.
        if (state != ChannelState.ERROR) {
            state = ChannelState.ERROR;
            listener.onError(errorMessage);
        }
    }

    // Check if this method is called from a looper executor thread.
    private void checkThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    public void scheduleConnected() {
        // onOpen calls this under lock from a socket thread, and posting moves the state change
        // onto the handler thread.
        handler.post(() -> handleConnected());
    }

    private void handleConnected() {
        state = ChannelState.CONNECTED;
        listener.onOpen();
    }

    public void onChannelClosed(final int code, final String reason) {
        synchronized (lock) {
            // Only the first close per attempt wakes disconnect and reaches the listener; later
            // closes are logged and dropped.
            if (closed) {
                Logger.info(TAG,"WebSocket connection has closed, so discarded it");
                return;
            }
            closed = true;
            lock.notify();
        }
        // The state changes on the handler thread, like every other state change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = ChannelState.CLOSED;
                listener.onClosed(code, reason);
            }
        });
    }

    public void postMessage(String message) {
        handler.post(()->handleMessage(message));
    }

    private void handleMessage(String message) {
        // The state is checked when the posted task runs, so messages still queued after
        // disconnect set CLOSED are dropped.
        if (state == ChannelState.CONNECTED || state == ChannelState.AUTHORIZED) {
            listener.onMessage(message);
        }
    }

    /**
     * One observer per Connection. For each socket event it decides whether its connection is the
     * active one.
     */
    private class ConnectionObserver implements TransportChannel {
        Connection connection;
        ConnectionObserver(Connection c) {
            this.connection = c;
        }

        @Override
        public void onOpen() {
            connection.connecting = false;
            // Runs on the socket's callback thread; the lock makes the first opener the only one
            // that becomes active when two open at once.
            synchronized (lock) {
                // If sockets A and B open together, A takes the lock first and becomes active. B
                // then finds activeConnection set to a different request and discards itself.
                if (activeConnection != null && !isCurrentConnection()) {
                    Logger.info(TAG, "Other WebSocket connection opened " + connection.request.toString() +", just close it");
                    discard();
                } else {
                    Logger.info(TAG, "First WebSocket connection opened " + connection.request.toString());
                    activeConnection = connection;
                    connections.remove(connection);
                    activeConnection.request.recordResult(true);
                    scheduleConnected();
                }
            }
        }

        @Override
        public void onClosed(final int code, final String reason) {
            connection.connecting = false;
            Logger.info(TAG, connection.request.getUrl() + " connection closed. Code: " + code + ". Reason: " + reason);
            // When the active socket closes, its request records a failure and the channel-level
            // close runs.
            if (activeConnection != null && isCurrentConnection()) {
                Logger.info(TAG, "Used connection closed . State: " + state);
                activeConnection.request.recordResult(false);
                onChannelClosed(code, reason);
            } else if (activeConnection == null) {
                // With no winner yet, the listener hears onClosed only when no other candidate is
                // still connecting. Example: with two candidates, the first closing while the
                // second is pending does nothing, and the second closing posts onClosed. This path
                // changes neither state nor closed.
                boolean hasConnecting = false;
                for (Connection c : connections) {
                    if (c.connecting) {
                        hasConnecting = true;
                        break;
                    }
                }
                if (!hasConnecting) {
                    Logger.info(TAG, "Attempt all fail, notify to reconnect.");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosed(code, reason);
                        }
                    });
                }
            } else {
                // A losing socket that closes after a winner exists is simply removed.
                discard();
            }
        }

        @Override
        public void onMessage(String message) {
            // Messages from any socket other than the active one are dropped, and that socket is
            // discarded.
            if (activeConnection != null && isCurrentConnection()) {
                postMessage(message);
            } else {
                Logger.warn(TAG,"Should not happen, receive message from " + connection.request.toString() + ", say: " + message);
                discard();
            }
        }

        private boolean isCurrentConnection() {
            // Compares requests with equals rather than Connection identity, so two Connections
            // with equal requests count as the same connection.
            return WebSocketChannel.this.activeConnection.request.equals(connection.request);
        }

        private void discard() {
            connection.socket.disconnect();
            connections.remove(connection);
        }
    }
}
