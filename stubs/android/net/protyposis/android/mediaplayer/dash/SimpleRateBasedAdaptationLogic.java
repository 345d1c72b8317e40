/*
 * Stand-in for MediaPlayer-Extended's SimpleRateBasedAdaptationLogic.
 */
package net.protyposis.android.mediaplayer.dash;

public class SimpleRateBasedAdaptationLogic implements AdaptationLogic {
}
