package com.obletec.creradio.musicplayer;

import android.media.AudioManager;
import android.media.RemoteControlClient;

/**
 * Registers the lock-screen remote control client with the audio manager.
 */
public class RemoteControlHelper
{
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client)
	{
		audioManager.registerRemoteControlClient((RemoteControlClient) client.getActualRemoteControlClientObject());
	}
}
