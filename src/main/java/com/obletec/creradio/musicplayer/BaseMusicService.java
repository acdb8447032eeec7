package com.obletec.creradio.musicplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obletec.creradio.App;
import com.obletec.creradio.MainActivity;
import com.obletec.creradio.R;

import java.io.IOException;

/**
 * Playback service that keeps MediaPlayer, audio focus, lock-screen controls and the foreground
 * notification in step. The request handlers, stop and onCompletion are empty here and do nothing
 * unless overridden.
 */
public class BaseMusicService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MusicFocusable {

	public static final String PLAYER_NAME = "CRE Radio";
	protected NotificationManager _notificationManager;
	final int NOTIFICATION_ID = 1;

	public static final String ACTION_TOGGLE_PLAYBACK = "com.obletec.creradio.musicplayer.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.obletec.creradio.musicplayer.action.PLAY";
	public static final String ACTION_PAUSE = "com.obletec.creradio.musicplayer.action.PAUSE";
	public static final String ACTION_STOP = "com.obletec.creradio.musicplayer.action.STOP";

	public static final float DUCK_VOLUME = 0.1f;

	// our media player
	protected MediaPlayer _player = null;

	// our AudioFocusHelper object, if it's available.
	// If not available, this will be null. Always check for null before using!
	protected AudioFocusHelper _audioFocusHelper = null;

	// indicates the state our service:
	public static enum State {
		Stopped, // media player is stopped and not prepared to play
		Preparing, // media player is preparing...
		Playing, // playback active (media player ready!). (but the media player
					// may actually be
					// paused in this state if we don't have audio focus. But we
					// stay in this state
					// so that we know we have to resume playback once we get
					// focus back)
		Paused, // playback paused (media player ready!)
	};

	public State getState() {
		return _state;
	}

	/**
	 * Returns null once the player has been released, even if a path was loaded.
	 */
	public String getLoadedFilePath() {
		if (_player != null)
			return _loadedFilePath;
		else
			return null;
	}

	public boolean isLoaded() {
		return _player != null;
	}

	protected State _state = State.Stopped;

	// if in Paused state, this indicates whether to resume when we gain focus
	public static enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	};

	protected PauseReason _pauseReason = PauseReason.UserRequest;

	// do we have audio focus?
	public static enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused
		// we have full audio focus
	}

	protected AudioFocus _audioFocus = AudioFocus.NoFocusNoDuck;

	PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			// Only a ringing call is handled. Playback pauses and the foreground status is
			// dropped, but the player is kept. _pauseReason is left unchanged and nothing here
			// resumes after the call.
			case TelephonyManager.CALL_STATE_RINGING: {
				if (_state == State.Playing) {
					setState(State.Paused);
					_player.pause();
					relaxResources(false);

				}
				break;
			}

			}

			super.onCallStateChanged(state, incomingNumber);
		}

	};

	protected String _loadedFilePath;
	protected Bitmap _dummyAlbumArt;
	protected ComponentName _mediaButtonReceiverComponent;
	protected RemoteControlClientCompat _remoteControlClientCompat;
	protected AudioManager _audioManager;

	/**
	 * Makes sure the media player exists and has been reset. This will create
	 * the media player if needed, or reset the existing media player if one
	 * already exists.
	 */
	protected void createMediaPlayerIfNeeded() {

		if (_player == null) {
			_player = new MediaPlayer();

			// Make sure the media player will acquire a wake-lock while
			// playing. If we don't do
			// that, the CPU might go to sleep while the song is playing,
			// causing playback to stop.
			_player.setWakeMode(getApplicationContext(),
					PowerManager.PARTIAL_WAKE_LOCK);

			// we want the media player to notify us when it's done
			// playing and when an error occurs:
			_player.setOnCompletionListener(this);
			_player.setOnErrorListener(this);

		} else
			_player.reset();
	}

	/**
	 * Preparing has no lock-screen mapping, so the remote control keeps whatever state it showed
	 * before.
	 */
	protected void setState(State state) {
		_state = state;

		// Set the lock screen state of the player
		if (_state == State.Paused) {
			if (null != _remoteControlClientCompat)
				_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		else if (_state == State.Playing) {
			if (null != _remoteControlClientCompat)
				_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}	
		else if (_state == State.Stopped) {
			if (null != _remoteControlClientCompat)
				_remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		_audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		_audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// Focus is assumed without a request, so playback runs at full volume until a focus-loss
		// callback says otherwise.
		_audioFocus = AudioFocus.Focused;
		_dummyAlbumArt = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.dummy_album_art);

		_mediaButtonReceiverComponent = new ComponentName(this,
				MusicIntentReceiver.class);

		// listen for incoming calls

		TelephonyManager mgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		intent.getAction();
		return START_NOT_STICKY; // Means we started the service, but don't want
									// it to
		// restart in case it's killed.
	}

	protected void processTogglePlaybackRequest(Intent intent) {

	}

	protected void processPlayRequest(Intent intent) {

	}

	protected void processPauseRequest(Intent intent) {

	}

	protected void processStopRequest(Intent intent) {
		stop(false);
	}

	protected void stop(boolean force) {

	}

	/**
	 * Releases resources used by the service for playback. This includes the
	 * "foreground service" status and notification and possibly
	 * the MediaPlayer.
	 * 
	 * @param releaseMediaPlayer
	 *            Indicates whether the Media Player should also be released or
	 *            not
	 */
	protected void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);

		// stop and release the Media Player, if it's available
		if (releaseMediaPlayer && _player != null) {

			_player.reset();
			_player.release();
			_player = null;

			_loadedFilePath = null;
			App.getInstance().setMediaPlayer(null);
		}
	}

	protected void giveUpAudioFocus() {
		// The field changes only when abandoning actually succeeds.
		if (_audioFocus == AudioFocus.Focused && _audioFocusHelper != null
				&& _audioFocusHelper.abandonFocus())
			_audioFocus = AudioFocus.NoFocusNoDuck;
	}

	/**
	 * Requires a prepared, non-null _player. Ducking plays at 0.1 of full volume.
	 */
	protected void configAndStartMediaPlayer() {
		if (_audioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we have to pause,
			// even if _state
			// is State.Playing. But we stay in the Playing state so that we
			// know we have to resume
			// playback once we get the focus back.
			if (_player.isPlaying()) {
				_player.pause();

			}
			return;
		} else if (_audioFocus == AudioFocus.NoFocusCanDuck) {

			_player.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively
															// quiet
		} else {

			_player.setVolume(1.0f, 1.0f); // we can be loud
		}

		if (!_player.isPlaying()) {

			_player.start();
		}
	}

	protected void tryToGetAudioFocus() {
		if (_audioFocus != AudioFocus.Focused && _audioFocusHelper != null
				&& _audioFocusHelper.requestFocus())
			_audioFocus = AudioFocus.Focused;
	}

	protected void play(String filePath, String trackName) {
		// Reset player to initial to load another track
		setState(State.Stopped);
		// Dropping foreground status first lets setUpAsForeground below post a fresh notification
		// with the new track name.
		relaxResources(false); // release everything except the Media Player

		if (filePath != null) {

			try {
				// An existing player is reset here, because setDataSource is only accepted in the
				// idle state.
				createMediaPlayerIfNeeded();
				_player.setDataSource(filePath);
				_loadedFilePath = filePath;

				tryToGetAudioFocus();
				// The state becomes Playing before prepare(), so Preparing is never set on this
				// path.
				setState(State.Playing);

				setUpAsForeground(trackName);

				// Update Lockscreen info here. Setting track thumbnails, Track
				// name, Completion bar
				MediaButtonHelper
						.registerMediaButtonEventReceiverCompat(_audioManager,
								_mediaButtonReceiverComponent);

				// The lock-screen client is created once, on the first play, and reused
				// afterwards. Until then, setState only changes _state.
				if (_remoteControlClientCompat == null) {
					Intent mediaButtonIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON);
					mediaButtonIntent
							.setComponent(_mediaButtonReceiverComponent);
					_remoteControlClientCompat = new RemoteControlClientCompat(
							PendingIntent.getBroadcast(this, 0,
									mediaButtonIntent, 0));
					RemoteControlHelper.registerRemoteControlClient(
							_audioManager, _remoteControlClientCompat);
				}

	    		_remoteControlClientCompat.setTransportControlFlags(
	    		RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
	            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
	            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
	            RemoteControlClient.FLAG_KEY_MEDIA_NEXT
	    		);

	    		// Update the remote controls
	    		_remoteControlClientCompat.editMetadata(true)
	            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, PLAYER_NAME)
	            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "radio program")
	            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName)
	            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 1000)
	            // TODO: fetch real item artwork
	            .putBitmap(
	                    RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
	                    _dummyAlbumArt)
	            .apply();

				// prepare() is synchronous and blocks the calling thread until the source is
				// ready. The player is handed to App only after it succeeds.
				_player.prepare();
				App.getInstance().setMediaPlayer(_player);
				configAndStartMediaPlayer();
			}

			catch (IOException ex) {
				Log.e("MusicService", "IOException playing next song: "
						+ ex.getMessage());
				ex.printStackTrace();
				// A source that cannot be opened stops playback, as a null path does.
				stop(true);
			}
		} else {
			// A null path stops playback instead of loading.
			stop(true);
		}
	}

	public void onCompletion(MediaPlayer player) {

	}

	/**
	 * Uses the same id as the foreground notification, so this replaces its text instead of adding
	 * a second notification.
	 */
	protected void updateNotification(String text)
	{
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pi).setSmallIcon(R.drawable.ic_stat_playing)
				.setAutoCancel(true).setContentTitle(PLAYER_NAME)
				.setContentText(text)
				.setOngoing(true);

		_notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	protected void setUpAsForeground(String text)
	{
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pi)
				.setSmallIcon(R.drawable.ic_stat_playing)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher)).setAutoCancel(true)
				.setContentTitle(PLAYER_NAME).setContentText(text)
				.setOngoing(true);

		// Start playing as foreground service
		startForeground(NOTIFICATION_ID, builder.build());
	}


	/**
	 * Returning true keeps MediaPlayer from calling onCompletion after the error. The player is
	 * released, so the next play builds a new one.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(getApplicationContext(), "CRE Radio player error! Resetting.", Toast.LENGTH_SHORT).show();

		setState(State.Stopped);
		relaxResources(true);
		giveUpAudioFocus();
		return true; // true indicates we handled the error
	}

	@Override
	public void onGainedAudioFocus() {
		Toast.makeText(getApplicationContext(), "CRE Radio gained audio focus.",
				Toast.LENGTH_SHORT).show();

		_audioFocus = AudioFocus.Focused;

		// Playback resumes only in Playing. A user pause stays paused.
		if (_state == State.Playing)
			configAndStartMediaPlayer(); // restart media player with new focus
											// settings
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		Toast.makeText(
				getApplicationContext(),
				"CRE Radio lost audio focus."
						+ (canDuck ? "can duck" : "no duck"),
				Toast.LENGTH_SHORT).show();

		_audioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (_player != null && _player.isPlaying())
			configAndStartMediaPlayer();
	}

	@Override
	public void onDestroy() {
		// service is being killed, so make sure we release our resources
		setState(State.Stopped);
		relaxResources(true);
		giveUpAudioFocus();
		_audioManager.unregisterMediaButtonEventReceiver(_mediaButtonReceiverComponent);
		if (_remoteControlClientCompat != null)
			_audioManager.unregisterRemoteControlClient((RemoteControlClient) _remoteControlClientCompat.getActualRemoteControlClientObject());

		// stop listening for incoming calls
		TelephonyManager mgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null) {
			// Unregistering stops the listener from acting on a destroyed service.
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
