/*
 * Keeps one remote user's track list behind this object's lock. Every method that reads or changes
 * the list is synchronized, and the private ownTracks is only called from those methods. Methods
 * that take incoming tracks match them to the held instances by track ID through findTrack. As a
 * result, mute, subscription and layer changes land on the track objects already held, not on the
 * incoming copies. Two users are equal when their user IDs are equal.
 */
package com.qiniu.droid.rtc.track2;

import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNTrackProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Another user in the room and the tracks it publishes. Incoming track lists are matched against
 * the user's own tracks by track ID, and only the user's own track objects are returned.
 */
public class RTCRemoteUser implements QNRemoteUser {
    private final String userId;
    private final String relayRoom;
    /**
     * Read and written without the lock; volatile makes a new value visible to other threads.
     */
    private volatile String userData;
    private final List<RemoteTrack> tracks = new ArrayList<>();

    public RTCRemoteUser(String userId, String userData, String relayRoom) {
        this.userId = userId;
        this.userData = userData;
        this.relayRoom = relayRoom;
    }

    @Override
    public String getUserID() {
        return userId;
    }

    @Override
    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void setLastQosTime(long lastQosTime) {
    }

    public synchronized RemoteTrack findTrack(String trackId) {
        for (RemoteTrack track : tracks) {
            // The first match wins. IDs stay unique within the list because addTracks replaces a
            // track by its ID instead of adding a second one.
            if (track.getTrackID().equals(trackId)) {
                return track;
            }
        }
        return null;
    }

    public synchronized List<RemoteTrack> getTracks() {
        // Returns a copy, so callers can iterate over it without holding the lock while the list
        // changes.
        return new ArrayList<>(tracks);
    }

    public synchronized void clearTracks() {
        tracks.clear();
    }

    /**
     * Destroys each held track before emptying the list, whereas clearTracks only forgets the
     * tracks.
     */
    public synchronized void release() {
        for (RemoteTrack track : tracks) {
            track.destroy();
        }
        tracks.clear();
    }

    /**
     * Takes this user's tracks from the list. A known track ID with another version is replaced:
     * the old track goes to removed, the new one to published, as does every unknown track.
     */
    public synchronized void addTracks(List<RemoteTrack> incoming, List<RemoteTrack> published, List<RemoteTrack> removed) {
        for (RemoteTrack track : incoming) {
            // Tracks of other users are ignored, so the same room-wide list can be passed to every
            // user.
            if (!userId.equals(track.getUserID())) {
                continue;
            }
            RemoteTrack old = findTrack(track.getTrackID());
            if (old != null) {
                // The same ID with an equal version (null equals null) is the same track, so
                // nothing is reported. For example, if v1 is held and v2 comes in, v1 goes to
                // removed and v2 goes to published and is held.
                if (Objects.equals(old.getVersionId(), track.getVersionId())) {
                    continue;
                }
                tracks.remove(old);
                removed.add(old);
            }
            tracks.add(track);
            published.add(track);
        }
    }

    public synchronized List<RemoteTrack> removeTracks(List<RemoteTrack> incoming) {
        // Only tracks this user holds are removed. The returned list holds the user's own
        // instances, not the incoming ones.
        List<RemoteTrack> removed = ownTracks(incoming);
        tracks.removeAll(removed);
        return removed;
    }

    public synchronized List<RemoteTrack> updateMuteState(List<RemoteTrack> incoming) {
        List<RemoteTrack> changed = new ArrayList<>();
        for (RemoteTrack track : incoming) {
            RemoteTrack own = findTrack(track.getTrackID());
            if (own != null) {
                // The incoming track carries the new mute flag, which is copied onto the held
                // track. Each held track found is listed as changed, even if its flag was already
                // the same; unknown IDs are skipped.
                own.setMuted(track.isMuted());
                changed.add(own);
            }
        }
        return changed;
    }

    /**
     * Returns null when the track is not this user's.
     */
    public synchronized RemoteTrack updateProfile(RemoteTrack track, QNTrackProfile profile) {
        RemoteTrack own = findTrack(track.getTrackID());
        if (own != null) {
            own.updateLayerProfiles(profile);
        }
        return own;
    }

    public synchronized List<RemoteTrack> markSubscribed(List<RemoteTrack> incoming) {
        List<RemoteTrack> subscribed = ownTracks(incoming);
        for (RemoteTrack track : subscribed) {
            track.setSubscribed(true);
        }
        return subscribed;
    }

    public synchronized void markUnsubscribed(List<RemoteTrack> incoming) {
        for (RemoteTrack track : ownTracks(incoming)) {
            track.setSubscribed(false);
        }
    }

    private List<RemoteTrack> ownTracks(List<RemoteTrack> incoming) {
        List<RemoteTrack> own = new ArrayList<>();
        for (RemoteTrack track : incoming) {
            RemoteTrack found = findTrack(track.getTrackID());
            // An ID that appears twice in the input yields its held track once.
            if (found != null && !own.contains(found)) {
                own.add(found);
            }
        }
        return own;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the user ID alone, so userData and relayRoom play no part in set or map
        // lookups.
        return o instanceof RTCRemoteUser && userId.equals(((RTCRemoteUser) o).userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return "{userId: " + userId + ", userData: " + userData + ", relayRoom: " + relayRoom + "}";
    }
}
