/*
 * Builds an SDP offer from a single reusable peer connection and reports the offer, or a creation
 * failure, through the Callback. createCapability may be called repeatedly: the peer connection is
 * made on first use and kept until release. After release, the next call creates a new one. Both
 * methods synchronize on this object, so creation and disposal never overlap.
 */
package com.qiniu.droid.rtc.base;

import com.qiniu.droid.rtc.engine.RtcResult;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Produces the capability SDP the room sends with AUTH: an offer of a peer connection that
 * holds no track.
 */
public class TransportManager {
    private final Callback callback;
    private final PeerConnectionFactory factory;
    private PeerConnection capabilityPc;

    public interface Callback {
        void onCapabilityCreated(SessionDescription sdp);

        void onError(RtcResult error);
    }

    public TransportManager(Callback callback, PeerConnectionFactory factory) {
        this.callback = callback;
        this.factory = factory;
    }

    public synchronized void createCapability() {
        // The peer connection is created lazily and reused by later calls, so each offer comes
        // from the same connection.
        if (capabilityPc == null) {
            capabilityPc = factory.createPeerConnection(new PeerConnection.Observer() {
            });
        }
        capabilityPc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                callback.onCapabilityCreated(sdp);
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                // A creation failure is reported with code 21005 and the WebRTC error text.
                callback.onError(new RtcResult(21005, error));
            }

            @Override
            public void onSetFailure(String error) {
            }
        });
    }

    /**
     * A second call does nothing, and createCapability afterwards builds a new peer connection.
     */
    public synchronized void release() {
        if (capabilityPc != null) {
            capabilityPc.dispose();
            capabilityPc = null;
        }
    }
}
