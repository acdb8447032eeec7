package com.obletec.creradio.musicplayer;

/**
 * Callbacks through which audio focus changes reach the player.
 */
public interface MusicFocusable
{

	/** Signals that audio focus was gained. */
	public void onGainedAudioFocus();

	/**
	 * Signals that audio focus was lost.
	 * 
	 * @param canDuck If true, audio can continue in "ducked" mode (low volume). Otherwise, all
	 *            audio must stop.
	 */
	public void onLostAudioFocus(boolean canDuck);
}
