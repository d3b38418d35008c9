// Stand-in holder for the options a custom WebRTC video source is created with (the native media
// engine is not on this JVM), written from this project's callers.
package org.webrtc;

public class VideoSourceOptions {
}
