/*
 * Builds and shows a titled message dialog from a given context through one static helper, keeping
 * no state between calls.
 */
package com.nortatec.android.mobileidib;

import android.app.AlertDialog;
import android.content.Context;

public class Alert
{
	/**
	 * Shows a dialog with the title and message, and an OK button that closes it.
	 */
	public static void showInfo(Context context, String sTitle, String sMessage)
	{
		new AlertDialog.Builder(context)
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
