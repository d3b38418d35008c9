package com.qiniu.droid.rtc.track2;

import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.stats.SsrcStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A track another user publishes, as this client knows it from the server.
 */
public abstract class RemoteTrack extends TrackImpl {
  protected final FreezeStats freezeStats;
  private String versionId;

  protected RemoteTrack(int freezeThresholdMs) {
    freezeStats = new FreezeStats(freezeThresholdMs);
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public abstract void setSubscribed(boolean subscribed);

  SsrcStats getSsrcStats(Long ssrc) {
    return ssrcStats.get(ssrc);
  }

  /**
   * Each entry is an object whose "profile" names a QNTrackProfile in any case; unknown
   * profiles are skipped.
   */
  public static List<TrackLayer> parseProfiles(JSONArray profiles) {
    List<TrackLayer> layers = new ArrayList<>();
    // A null array gives no layers.
    for (int i = 0; profiles != null && i < profiles.length(); i++) {
      JSONObject item = profiles.optJSONObject(i);
      // A non-object entry gets an empty name, which matches no profile.
      String name = item == null ? "" : item.optString("profile");
      for (QNTrackProfile profile : QNTrackProfile.values()) {
        // The English locale lets a lower-case name match its constant on any device locale.
        if (profile.name().equals(name.toUpperCase(Locale.ENGLISH))) {
          layers.add(new ProfiledTrack(profile));
        }
      }
    }
    return layers;
  }

  /**
   * Frame gaps longer than the threshold count as freezes between startTime and endTime.
   */
  public static class FreezeStats {
    private final int thresholdMs;
    public long lastReportTime = System.currentTimeMillis();
    public long freezeTime;
    public long startTime;
    public long endTime;

    FreezeStats(int thresholdMs) {
      this.thresholdMs = thresholdMs;
    }

    public void update(long nowMs) {
      // The first update only opens the window. A startTime of 0 marks it as unopened, so a now of
      // 0 would open it again.
      if (startTime == 0) {
        startTime = nowMs;
      } else if (nowMs - endTime > thresholdMs) {
        // The whole gap counts, not just the excess. For example, with a 500 ms threshold, a frame
        // at 1000 and the next at 1800 add 800 ms.
        freezeTime += nowMs - endTime;
      }
      endTime = nowMs;
    }

    public void reset() {
      // After reset the next update sets startTime again.
      lastReportTime = System.currentTimeMillis();
      freezeTime = 0;
      startTime = 0;
      endTime = 0;
    }
  }
}
