/*
 * Stand-in for MediaPlayer-Extended's MediaSource, which no package registry here serves: a
 * source that a VideoView plays.
 */
package net.protyposis.android.mediaplayer;

public interface MediaSource {
}
