/*
 * Wraps the app's private SharedPreferences file in typed getters and setters for the machine
 * name, scanner serial, scanner SDK text and three fingerprint-capture switches. Each getter
 * supplies its own default when its key was never written. Each setter saves with apply(), so the
 * value is in memory at once and reaches disk in the background. Any instance opened later in the
 * same process reads it back straight away, which is how one screen's settings reach the next.
 */
package com.nortatec.android.mobileidib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The app's stored settings, kept in its SharedPreferences so that every activity reads back
 * what another one put.
 */
public class AppPreferences
{
	/**
	 * Renaming the file or any key below orphans values already stored, and reads then fall back
	 * to the defaults.
	 */
	private static final String PREFERENCES_NAME = "AppPreferences";
	private static final String KEY_MACHINE = "Machine";
	private static final String KEY_DEVICE_ID = "DeviceId";
	private static final String KEY_SCANNER_SDK = "ScannerSDK";
	private static final String KEY_FP_CAPTURE_AUTO_NEXT = "FPCaptureAutoNext";
	private static final String KEY_FP_CAPTURE_BEEP = "FPCaptureBeep";
	private static final String KEY_FP_CAPTURE_VIBRATE = "FPCaptureVibrate";

	private SharedPreferences m_oPreferences;

	public AppPreferences(Context context)
	{
		m_oPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getMachine()
	{
		// Falls back to the phone's model name; this class has no setter for it.
		return m_oPreferences.getString(KEY_MACHINE, Build.MODEL);
	}

	/**
	 * The stored scanner serial, "noscanner" until one is stored.
	 */
	public String getDeviceId()
	{
		return m_oPreferences.getString(KEY_DEVICE_ID, "noscanner");
	}

	public String getScannerSDK()
	{
		// Empty until putScannerSDK has stored a value.
		return m_oPreferences.getString(KEY_SCANNER_SDK, "");
	}

	public void putScannerSDK(String sScannerSDK)
	{
		// apply() returns before the disk write finishes, so a value is readable at once in this
		// process but can be lost if the process dies first.
		m_oPreferences.edit().putString(KEY_SCANNER_SDK, sScannerSDK).apply();
	}

	public boolean getFPCaptureAutoNext()
	{
		// All three capture switches default to off on a fresh install.
		return m_oPreferences.getBoolean(KEY_FP_CAPTURE_AUTO_NEXT, false);
	}

	public void putFPCaptureAutoNext(boolean bFPCaptureAutoNext)
	{
		m_oPreferences.edit().putBoolean(KEY_FP_CAPTURE_AUTO_NEXT, bFPCaptureAutoNext).apply();
	}

	public boolean getFPCaptureBeep()
	{
		return m_oPreferences.getBoolean(KEY_FP_CAPTURE_BEEP, false);
	}

	public void putFPCaptureBeep(boolean bFPCaptureBeep)
	{
		m_oPreferences.edit().putBoolean(KEY_FP_CAPTURE_BEEP, bFPCaptureBeep).apply();
	}

	public boolean getFPCaptureVibrate()
	{
		return m_oPreferences.getBoolean(KEY_FP_CAPTURE_VIBRATE, false);
	}

	public void putFPCaptureVibrate(boolean bFPCaptureVibrate)
	{
		m_oPreferences.edit().putBoolean(KEY_FP_CAPTURE_VIBRATE, bFPCaptureVibrate).apply();
	}
}
