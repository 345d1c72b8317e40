/*
 * Stand-in for MediaPlayer-Extended's DASH AdaptationLogic, which picks a representation to play.
 */
package net.protyposis.android.mediaplayer.dash;

public interface AdaptationLogic {
}
