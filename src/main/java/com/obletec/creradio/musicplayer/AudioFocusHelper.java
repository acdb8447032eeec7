package com.obletec.creradio.musicplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the music stream and passes focus changes on to the
 * MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private AudioManager _audioManager;
	private MusicFocusable _focusable;

	public AudioFocusHelper(Context ctx, MusicFocusable focusable)
	{
		_audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		_focusable = focusable;
	}

	/** True when the focus is granted. */
	public boolean requestFocus()
	{
		return _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** True when the focus is given up. */
	public boolean abandonFocus()
	{
		return _audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			_focusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			_focusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			_focusable.onLostAudioFocus(true);
			break;
		}
	}
}
