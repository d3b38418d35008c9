/*
 * Models one track layer that starts disabled, inactive and unselected with a HIGH default
 * profile; setEnabled sets changed only on an off-to-on switch.
 */
package com.qiniu.droid.rtc.track2;

import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.model.TrackLayer;

public class ProfiledTrack extends TrackLayer {

  public ProfiledTrack() {
    this(QNTrackProfile.HIGH);
  }

  public ProfiledTrack(QNTrackProfile profile) {
    this.profile = profile;
    this.enabled = false;
    this.active = false;
    this.selected = false;
  }

  public void setEnabled(boolean enabled) {
    this.changed = enabled && !this.enabled;
    this.enabled = enabled;
  }
}
