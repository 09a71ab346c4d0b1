package com.galnolio.lorvevex;

import android.media.MediaPlayer;

/**
 * Restarts the player each time it finishes, so playback repeats.
 */
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			mp.start();
		}
	}
}
