package com.obletec.creradio.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes the given receiver the one that gets the media button events.
 */
public class MediaButtonHelper
{
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver)
	{
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
