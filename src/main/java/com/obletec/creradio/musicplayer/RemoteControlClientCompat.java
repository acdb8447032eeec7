/*
 * A thin wrapper over the platform RemoteControlClient: each setter forwards straight to the
 * wrapped client. Metadata edits go through the inner editor class, whose put methods return the
 * editor so calls chain and are then committed with apply. The raw client is exposed as Object,
 * and callers cast it back when registering it.
 */
package com.obletec.creradio.musicplayer;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the lock-screen RemoteControlClient: playback state, transport buttons and metadata.
 */
public class RemoteControlClientCompat
{
	private RemoteControlClient _client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent)
	{
		_client = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Returned as Object; callers cast it back to RemoteControlClient before passing it to the
	 * audio manager.
	 */
	public Object getActualRemoteControlClientObject()
	{
		return _client;
	}

	public void setPlaybackState(int state)
	{
		_client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags)
	{
		_client.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * With startEmpty true the metadata applied before is cleared; with false the edit starts from
	 * it.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty)
	{
		return new MetadataEditorCompat(_client.editMetadata(startEmpty));
	}

	public class MetadataEditorCompat
	{
		private RemoteControlClient.MetadataEditor _editor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor)
		{
			_editor = editor;
		}

		public MetadataEditorCompat putString(int key, String value)
		{
			_editor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value)
		{
			_editor.putLong(key, value);
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap)
		{
			_editor.putBitmap(key, bitmap);
			return this;
		}

		/**
		 * None of the queued values reach the remote control until this commits them.
		 */
		public void apply()
		{
			_editor.apply();
		}
	}
}
