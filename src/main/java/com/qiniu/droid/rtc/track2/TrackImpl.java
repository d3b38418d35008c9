/*
 * Holds a track's identity, mute and master flags, layers and renderers, and turns pairs of WebRTC
 * stats snapshots into TrackStats. computeStats takes a previous and a current RTCStats entry and
 * looks up or creates the SsrcStats kept for that SSRC. It hands bitrate, loss and frame-rate math
 * to computeTrackStats, which writes the newest byte, packet and frame counters back into that
 * SsrcStats. computeStats then stamps the SsrcStats time, so the next call measures its interval
 * from this one. The typed get*Stat helpers read stats maps without throwing, and destroy detaches
 * the renderers and clears the per-SSRC state.
 */
package com.qiniu.droid.rtc.track2;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.renderer.nv21.FrameForwardingSink;
import com.qiniu.droid.rtc.stats.SsrcStats;
import com.qiniu.droid.rtc.http.HashUtils;
import com.qiniu.droid.rtc.http.Logger;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.VideoSink;

public class TrackImpl implements QNTrack {

  protected String trackId;
  protected String userId;
  private String tag;

  private boolean master;
  private boolean muted;
  protected List<TrackLayer> layers;

  protected QNTrackKind kind;
  private FrameForwardingSink videoRenderer = new FrameForwardingSink();
  private AudioRenderer audioRenderer = new AudioRenderer();
  /**
   * Per-SSRC counters and timestamps carried between computeStats calls; an entry is created the
   * first time an SSRC is seen and is removed only by destroy.
   */
  final Map<Long, SsrcStats> ssrcStats = new HashMap<>();


  public void setTrackID(String trackId) {
    this.trackId = trackId;
  }

  public void setUserID(String userId) {
    this.userId = userId;
    // Pushes the new user ID and this track into the audio renderer; destroy later clears that
    // track link.
    if (audioRenderer != null) {
      audioRenderer.setUserId(userId);
      audioRenderer.setTrack(this);
    }
  }

  @Override
  public String getTrackID() {
    return trackId;
  }

  @Override
  public String getUserID() {
    return userId;
  }

  @Override
  public String getTag() {
    return tag;
  }

  @Override
  public boolean isAudio() {
    return QNTrackKind.AUDIO.equals(getKind());
  }

  @Override
  public boolean isVideo() {
    return QNTrackKind.VIDEO.equals(getKind());
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public boolean isMaster() {
    return master;
  }

  public void setMaster(boolean master) {
    this.master = master;
  }

  @Override
  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }

  public QNTrackKind getKind() {
    return kind;
  }

  public List<TrackLayer> getLayers() {
    return layers;
  }

  protected FrameForwardingSink getVideoRenderer() {
    return videoRenderer;
  }

  public AudioRenderer getAudioRenderer() {
    return audioRenderer;
  }

  public void setLayers(List<TrackLayer> layers) {
    this.layers = layers;
  }

  public void updateLayerProfiles(QNTrackProfile layerProfile) {

    // Enables the layers whose profile equals the given one and disables the rest; each layer must
    // be a ProfiledTrack or the cast throws, and a null layer list does nothing.
    for (int i = 0; layers != null && i < layers.size(); i++) {
      boolean enabled = layers.get(i).getProfile().equals(layerProfile);
      ((ProfiledTrack) layers.get(i)).setEnabled(enabled);
    }
  }

  /**
   * Passing null detaches the current sink, as destroy does.
   */
  public void setVideoSink(VideoSink videoSink) {
    if (videoRenderer != null) {
      videoRenderer.setSink(videoSink);
    }
  }

  public float getAudioVolume() {
    if (audioRenderer != null) {
      return audioRenderer.getAudioLevel();
    }

    return 0;
  }

  /**
   * Unhooks the video sink and all audio callbacks and drops every SsrcStats, so a later
   * computeStats creates fresh per-SSRC state.
   */
  protected void destroy() {
    if (videoRenderer != null) {
      videoRenderer.setSink(null);
    }
    if (audioRenderer != null) {
      audioRenderer.setFrameListener(null);
      audioRenderer.setVolumeCallback(null);
      audioRenderer.setTrack(null);
    }

    ssrcStats.clear();
  }

  void setKind(QNTrackKind kind) {
    this.kind = kind;
  }

  @Override
  public boolean equals(Object o) {
    // A track with no ID equals nothing, not even itself.
    if (trackId == null) {
      return false;
    }

    if (o instanceof TrackImpl) {
      return trackId.equals(((TrackImpl) o).trackId);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return HashUtils.combineHash(23, trackId);
  }

  public TrackStats computeStats(RTCStats prev, RTCStats cur) {
    // Both snapshots must be non-null here, since their members are read before computeTrackStats
    // checks them; the SSRC comes from the current snapshot, and a missing one becomes key 0.
    Map<String, Object> members = prev.getMembers();
    Map<String, Object> memberCur = cur.getMembers();
    Long ssrc = getLongStat(memberCur, "ssrc");
    SsrcStats ssrcStat;

    if (ssrcStats.containsKey(ssrc)) {
      ssrcStat = ssrcStats.get(ssrc);
    } else {
      ssrcStat = new SsrcStats();
      ssrcStats.put(ssrc, ssrcStat);
    }

    // Identity fields come from this track; the per-direction figures are copied from
    // internalStats below.
    TrackStats stats = new TrackStats();
    stats.userId = getUserID();
    stats.trackId = getTrackID();
    stats.kind = getKind();

    // Direction comes from the previous snapshot's remoteSource flag: true selects the
    // received-side keys, and a missing or non-Boolean value means the sent side.
    boolean input = getBooleanStat(members, "remoteSource");
    TrackStats internalStats = computeTrackStats(prev, cur, ssrcStat, input);

    // No result when a snapshot is missing or no bytes were counted; the timestamp is not advanced
    // then.
    if (internalStats == null) {
      return null;
    }

    // The null returns below, for an unknown remote SSRC or a zero frame size, come after
    // computeTrackStats has saved the new counters but skip the timestamp update at the end, so
    // the next interval still starts at the last call that reached it.
    String kindValue = getStringStat(members, "kind");
    if ("video".equals(kindValue)) {
      // On a remote track, a video entry whose SSRC the track does not know is dropped.
      if (this instanceof RemoteTrack && ((RemoteTrack) this).getSsrcStats(ssrc) == null) {
        Logger.debug("RTCTrack", "unexpected video output ssrc " + ssrc);
        return null;
      }

      // Frame size starts from the previous snapshot, and each dimension is replaced by the
      // current one only when positive; for example, a previous 640x360 with a current width of 0
      // and height of 480 gives 640x480.
      stats.frameWidth = (int) getLongStat(members, "frameWidth");
      stats.frameHeight = (int) getLongStat(members, "frameHeight");
      if (getLongStat(memberCur, "frameWidth") > 0) {
        stats.frameWidth = (int) getLongStat(memberCur, "frameWidth");
      }
      if (getLongStat(memberCur, "frameHeight") > 0) {
        stats.frameHeight = (int) getLongStat(memberCur, "frameHeight");
      }

      // The sample is dropped only when both dimensions are zero; a single zero dimension is still
      // reported.
      if (stats.frameWidth == 0 && stats.frameHeight == 0) {
        return null;
      }

      stats.videoFrameRate = internalStats.videoFrameRate;
      stats.videoBitrate = internalStats.videoBitrate;
      stats.videoLostRate = internalStats.videoLostRate;

      if (this instanceof RemoteTrack) {
        stats.ssrc = ssrc;
      }

      stats.put("nack_count", (int) getLongStat(memberCur, "nackCount"));
      stats.put("fir_count", (int) getLongStat(memberCur, "firCount"));
      stats.put("pli_count", (int) getLongStat(memberCur, "pliCount"));
      // Counters are read as Long and narrowed to int; received tracks report decoded frames, and
      // sent tracks report encoded frames, encoder name and average encode time.
      if (input) {
        stats.put("frame_decoded", (int) getLongStat(memberCur, "framesDecoded"));
      } else {
        stats.put("frame_encoded", (int) getLongStat(memberCur, "framesEncoded"));
        stats.put("encoder_name", getStringStat(memberCur, "encoderName"));
        stats.put("encode_avg_time", getLongStat(memberCur, "encodeAvgTime"));
      }
    } else if ("audio".equals(kindValue)) {
      stats.audioBitrate = internalStats.audioBitrate;
      stats.audioLostRate = internalStats.audioLostRate;

      // Audio level comes from the previous snapshot and is reported as 0.0 when absent.
      Double audioLevel = getDoubleStat(members, "audioLevel");
      if (audioLevel == null) {
        audioLevel = 0.0;
      }
      stats.put("track_audio_volume", audioLevel);
    }

    if (input) {
      // Byte totals come from the current snapshot and jitter-buffer figures from the previous
      // one; missing values are reported as 0.
      BigInteger bytesReceived = getBigIntegerStat(memberCur, "bytesReceived");
      stats.put("bytes_received", bytesReceived == null ? 0 : bytesReceived.intValue());

      Double jitterDelay = getDoubleStat(members, "jitterBufferDelay");
      BigInteger emittedCount = getBigIntegerStat(members, "jitterBufferEmittedCount");
      stats.put("jitter_buffer_delay", jitterDelay == null ? 0 : jitterDelay.intValue());
      stats.put("jitter_buffer_emitted_count", emittedCount == null ? 0 : emittedCount.longValue());

    } else  {
      BigInteger bytesSent = getBigIntegerStat(memberCur, "bytesSent");
      stats.put("bytes_sent", bytesSent == null ? 0 : bytesSent.intValue());
    }

    // RTT is read only when stored as an Integer under googRtt; any other type, or no value, gives
    // 0.
    stats.rtt = getIntStat(memberCur, "googRtt");

    // The stored time starts the next interval; a result is returned only when the time it
    // replaces is positive, so a call that finds no positive earlier time only primes this SSRC
    // and yields null.
    long lastTimeStamp = ssrcStat.lastTimestamp;
    ssrcStat.lastTimestamp = System.currentTimeMillis();
    return lastTimeStamp <= 0 ? null : stats;
  }

  private TrackStats computeTrackStats(RTCStats prev, RTCStats cur, SsrcStats ssrcStats,
      boolean input) {
    // Returns null when a snapshot is missing, or when the current byte total is zero or absent,
    // before any SsrcStats field is changed.
    if (prev == null || cur == null) {
      return null;
    }

    TrackStats stats = new TrackStats();
    Map<String, Object> members = cur.getMembers();
    int packetLost;
    long packetCount;
    BigInteger sentOrReceived;
    // Both directions read the loss count from packetsLost; only the packet and byte counters
    // differ between received and sent.
    if (input) {
      packetLost = getIntStat(members, "packetsLost");
      packetCount = getLongStat(members, "packetsReceived");
      sentOrReceived = getBigIntegerStat(members, "bytesReceived");
    } else {
      packetLost = getIntStat(members, "packetsLost");
      packetCount = getLongStat(members, "packetsSent");
      sentOrReceived = getBigIntegerStat(members, "bytesSent");
    }

    // Outbound entries often carry no fractionLost; that counts as no loss.
    Double fractionLost = getDoubleStat(members, "fractionLost");
    double lostPortion = fractionLost == null ? 0 : fractionLost;
    // A BigInteger byte total is narrowed with longValue, and a missing one counts as zero.
    long totalBytes = sentOrReceived != null ? sentOrReceived.longValue() : 0;

    long now = System.currentTimeMillis();
    // The interval since the last completed computeStats call is held to at least 1 ms, so the
    // divisions below never divide by zero; for example, it is 1500 when that call was 1.5 s ago.
    long elapsedMs = Math.max(1, now - ssrcStats.lastTimestamp);
    if (totalBytes == 0) {
      return null;
    }
    // Bitrate and loss branch on the current snapshot's mediaType, while frame rate branches on
    // the previous snapshot's kind; any mediaType other than video, including none, leaves both
    // bitrates unset but still updates the audio loss fields.
    String kind = getStringStat(members, "mediaType");
    // Bitrate
    if ("video".equals(kind)) {
      // Each bitrate is measured against the byte total saved for that media type, which is then
      // replaced by the current total.
      stats.videoBitrate = computeBitrate(totalBytes, ssrcStats.lastVideoBytes, elapsedMs);
      ssrcStats.lastVideoBytes = totalBytes;
    } else if ("audio".equals(kind)) {
      stats.audioBitrate = computeBitrate(totalBytes, ssrcStats.lastAudioBytes, elapsedMs);
      ssrcStats.lastAudioBytes = totalBytes;
    }

    // Packet loss
    int packetLossPercent;
    if ("video".equals(kind)) {
      ssrcStats.videoPacketsLost = packetLost;
      ssrcStats.videoFractionLost = lostPortion;
      // Loss is fed to the filter at most every 2 s for video and every 5 s for audio, so reads in
      // between return the same smoothed average.
      if (now - ssrcStats.videoLossFilter.lastUpdate() >= 2000) {
        ssrcStats.videoLossFilter
            .add(now - ssrcStats.videoLossFilter.lastUpdate(), (float) lostPortion);
      }
      double avg = ssrcStats.videoLossFilter.average();
      // The smoothed fraction becomes a whole percentage, truncated and floored at 0; for example,
      // an average of 0.037 gives 3.
      packetLossPercent = avg < 0 ? 0 : (int) (100 * avg);
      stats.videoLostRate = packetLossPercent;
      ssrcStats.lastVideoPackets = packetCount;
    } else {
      ssrcStats.audioPacketsLost = packetLost;
      ssrcStats.audioFractionLost = lostPortion;
      if (now - ssrcStats.audioLossFilter.lastUpdate() >= 5000) {
        ssrcStats.audioLossFilter
            .add(now - ssrcStats.audioLossFilter.lastUpdate(), (float) lostPortion);
      }
      double avg = ssrcStats.audioLossFilter.average();
      packetLossPercent = avg < 0 ? 0 : (int) (100 * avg);
      stats.audioLostRate = packetLossPercent;
      ssrcStats.lastAudioPackets = packetCount;
    }

    // Frame rate
    Map<String, Object> prevMembers = prev.getMembers();
    // Frame counts come from the previous snapshot, except that sent frames switch to the current
    // framesSent when that is positive.
    kind = getStringStat(prevMembers, "kind");
    if ("video".equals(kind)) {
      long frameCount;
      if (input) {
        frameCount = getLongStat(prevMembers, "framesReceived");
      } else {
        frameCount = getLongStat(prevMembers, "framesSent");
        if (getLongStat(members, "framesSent") > 0) {
          frameCount = getLongStat(members, "framesSent");
        }
      }
      stats.videoFrameRate = computeFrameRate(frameCount, ssrcStats.lastFrames, elapsedMs);
      ssrcStats.lastFrames = frameCount;
    }

    return stats;
  }


  /**
   * Frames per second over the interval.
   */
  private static int computeFrameRate(long frames, long lastFrames, long elapsedMs) {
    if (elapsedMs < 0) {
      return (int) frames;
    }
    // A counter that went backwards is treated as a fresh count
    long frameDelta = frames - lastFrames;
    if (frameDelta < 0) {
      frameDelta = frames;
    }
    // Integer division truncates; for example, 450 frames after a saved 150 over 10000 ms gives
    // 300 * 1000 / 10000 = 30 fps, and 20 frames after a saved 500 counts as a delta of 20.
    return (int) (frameDelta * 1000 / elapsedMs);
  }

  /**
   * Bits per second from a byte delta, truncated to int.
   */
  private static int computeBitrate(long newTotalByteCount, long lastTotalByteCount,
      long elapsedMs) {
    long bitrate;
    if (elapsedMs < 0) {
      bitrate = 8000 * newTotalByteCount;
    } else {
      // A counter that went backwards is treated as a fresh count
      long byteDelta = newTotalByteCount - lastTotalByteCount;
      if (byteDelta < 0) {
        byteDelta = newTotalByteCount;
      }
      // Multiplying by 8000 turns bytes per millisecond into bits per second; for example, 250000
      // bytes over 2000 ms gives 8000 * 250000 / 2000 = 1000000 bps.
      bitrate = (8000 * byteDelta) / elapsedMs;
    }
    return (int) bitrate;
  }

  static TrackImpl findMatchingTrack(Collection<? extends TrackImpl> set, TrackImpl lookingFor) {
    // Matches by track ID only and returns the first non-null entry with that ID; a null probe, or
    // one with a null or empty ID, matches nothing.
    if (lookingFor == null || TextUtils.isEmpty(lookingFor.getTrackID())) {
      return null;
    }
    for (TrackImpl track : set) {
      if (track != null && lookingFor.getTrackID().equals(track.getTrackID())) {
        return track;
      }
    }

    return null;
  }

  /**
   * Each get*Stat helper returns its default (false, 0 or null) for a null map or a missing key,
   * and also, with a debug log, when the value is not exactly the boxed type asked for; for
   * example, a Long under a key read with getIntStat yields 0.
   */
  public static boolean getBooleanStat(Map<String, Object> stats, String key) {
    boolean boolValue = false;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof Boolean) {
        boolValue = (Boolean) value;
      } else {
        Logger.debug("RTCTrack",
            "getBoolValueFromStatsMap() type error for key " + key);
      }
    }
    return boolValue;
  }

  public static long getLongStat(Map<String, Object> stats, String key) {
    long longValue = 0;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof Long) {
        longValue = (Long) value;
      } else {
        Logger.debug("RTCTrack",
            "getLongValueFromStatsMap() type error for key " + key);
      }
    }
    return longValue;
  }

  public static int getIntStat(Map<String, Object> stats, String key) {
    int intValue = 0;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof Integer) {
        intValue = (Integer) value;
      } else {
        Logger.debug("RTCTrack",
            "getIntValueFromStatsMap() type error for key " + key);
      }
    }
    return intValue;
  }

  public static String getStringStat(Map<String, Object> stats, String key) {
    String strValue = null;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof String) {
        strValue = (String) value;
      } else {
        Logger.debug("RTCTrack",
            "getStringValueFromStatsMap() type error for key " + key);
      }
    }
    return strValue;
  }

  public static BigInteger getBigIntegerStat(Map<String, Object> stats, String key) {
    BigInteger bigIntegerValue = null;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof BigInteger) {
        bigIntegerValue = (BigInteger) value;
      } else {
        Logger.debug("RTCTrack",
            "BigInteger() type error for key " + key);
      }
    }
    return bigIntegerValue;
  }

  /**
   * Returns null rather than 0 when the value is absent, so callers must check before unboxing.
   */
  public static Double getDoubleStat(Map<String, Object> stats, String key) {
    Double doubleValue = null;
    if (stats != null && stats.containsKey(key)) {
      Object value = stats.get(key);
      if (value instanceof Double) {
        doubleValue = (Double) value;
      } else {
        Logger.debug("RTCTrack",
            "getDoubleValueFromStatsMap() type error for key " + key);
      }
    }
    return doubleValue;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder("{");
    b.append("trackId: ");
    b.append(getTrackID());
    b.append(", master: ");
    b.append(isMaster());
    // Kind is omitted when unset and tag when null or empty, while trackId, master and muted are
    // always printed.
    if (getKind() != null) {
      b.append(", kind: ");
      b.append(getKind().name());
    }
    if (!TextUtils.isEmpty(getTag())) {
      b.append(", tag: ");
      b.append(getTag());
    }
    b.append(", muted: ");
    b.append(isMuted());

    return b.append("}").toString();
  }
}
