/*
 * Plays a 200 ms beep on the notification stream, creating one ToneGenerator on the first call and
 * reusing it after that.
 */
package com.nortatec.android.mobileidib;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Sounds the short beep that tells an image has arrived.
 */
public class PlaySound
{
	private ToneGenerator m_oToneGenerator;

	public void playSound()
	{
		if (m_oToneGenerator == null)
			m_oToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		m_oToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}
}
