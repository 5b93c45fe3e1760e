/*
 * Builds the launch intent from system properties, each with a default, and starts
 * ScannerCaptureIB under Robolectric. It then advances the main looper by simulated time so the
 * scanner stub can open and deliver its image. After that it clicks OK, lets the save finish, and
 * prints the result code, every returned extra and the size of each output file.
 */
package com.nortatec.android.mobileidib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The calling app's part, run by the README's start command: opens ScannerCaptureIB with the
 * extras given as -D settings, waits for the scanner's image, presses OK and prints the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample
{
	private static final String[] FILE_EXTRAS = { "FPFileNameBMP", "FPFileNameWSQ", "FPFileNameBMP2", "FPFileNameWSQ2" };
	/**
	 * Defaults pair by index with FILE_EXTRAS and are relative to the working directory; they are
	 * made absolute before being passed.
	 */
	private static final String[] FILE_DEFAULTS = { "target/finger.png", "target/finger.wsq", "target/finger2.png", "target/finger2.wsq" };

	@Test
	public void capture()
	{
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), ScannerCaptureIB.class);
		oIntent.putExtra("Finger", System.getProperty("Finger", "2"));
		oIntent.putExtra("AllowedFingers", System.getProperty("AllowedFingers", "RT,RI,RM,LT,LI,LM"));
		// Boolean.getBoolean reads the system property TwoFinger and is false unless it is set to
		// true.
		oIntent.putExtra("TwoFinger", Boolean.getBoolean("TwoFinger"));
		for (int i = 0; i < FILE_EXTRAS.length; i++)
			oIntent.putExtra(FILE_EXTRAS[i], new File(System.getProperty(FILE_EXTRAS[i], FILE_DEFAULTS[i])).getAbsolutePath());

		ScannerCaptureIB oActivity = Robolectric.buildActivity(ScannerCaptureIB.class, oIntent).setup().get();
		// Two seconds covers the posted device open plus the device stub's one-second delay before
		// the image arrives; less idling would press OK before any image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		oActivity.findViewById(R.id.btnOK).performClick();
		// Lets the save and finish work started by OK run before the result is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("Result code: " + shadowOf(oActivity).getResultCode());
		Intent oResult = shadowOf(oActivity).getResultIntent();
		if (oResult != null && oResult.getExtras() != null)
			for (String sKey : oResult.getExtras().keySet())
				System.out.println("Result " + sKey + ": " + oResult.getExtras().get(sKey));
		for (String sExtra : FILE_EXTRAS)
		{
			File oFile = new File(oIntent.getStringExtra(sExtra));
			// Only files that were actually written are listed.
			if (oFile.exists())
				System.out.println(sExtra + ": " + oFile + " (" + oFile.length() + " bytes)");
		}
	}
}
