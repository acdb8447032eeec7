/*
 * Turns two kinds of broadcast into start-service intents for the player. The audio-becoming-noisy
 * broadcast maps to pause, and a media button broadcast maps by key code on key-down only. The
 * chosen action string becomes the intent's action, limited to this app's package. When the music
 * download manager reports a current track, that track's playlist id goes along as an extra;
 * otherwise the intent carries no playlist. Broadcasts that map to no action start nothing.
 */
package com.obletec.creradio.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.obletec.creradio.App;
import com.obletec.creradio.data.Track;

/**
 * Turns media button presses and the audio-becoming-noisy broadcast (headphones unplugged) into
 * the player service's actions, for the playlist that is playing.
 */
public class MusicIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stays null for other broadcasts and for keys with no case below, and then the method
		// returns before starting any service.
		String action = null;
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			action = BaseMusicService.ACTION_PAUSE;
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			// Only key-down counts, so a press-and-release pair triggers one action rather than
			// two; a missing key event is ignored.
			if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
				return;
			switch (keyEvent.getKeyCode()) {
			// The headset hook button and the play/pause key both toggle playback.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				action = BaseMusicService.ACTION_TOGGLE_PLAYBACK;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				action = BaseMusicService.ACTION_PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				action = BaseMusicService.ACTION_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				action = BaseMusicService.ACTION_STOP;
				break;
			// Next and previous are actions of PlaylistMusicService, while the other actions come
			// from BaseMusicService.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				action = PlaylistMusicService.ACTION_NEXTTRACK;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				action = PlaylistMusicService.ACTION_PREVTRACK;
				break;
			}
		}
		if (action == null)
			return;

		Intent serviceIntent = new Intent(action);
		// Makes the intent explicit to this app's package; newer Android versions reject implicit
		// intents passed to startService.
		serviceIntent.setPackage(context.getPackageName());
		// The playlist is read from whichever track is current at the moment of the press.
		Track current = App.getMusicDownloadManager().getCurrentTrack();
		if (current != null)
			serviceIntent.putExtra(PlaylistMusicService.EXTRA_PLAYLIST, current.playlistId);
		context.startService(serviceIntent);
	}
}
