/*
 * Translates between finger position numbers, two-letter codes and English names, using the array
 * index as the number. Both lookups scan linearly, and any miss gives 0.
 */
package com.nortatec.android.mobileidib;

/**
 * Finger numbers are the ANSI/NIST-ITL finger positions; 0 means no finger and has an empty name.
 */
public class Common
{
	/**
	 * Entries must keep their order because the index is the number; 11 and 12 are left blank so
	 * the slaps land on 13 and 14.
	 */
	private static final String[] FINGER_CODES = { "",
		"RT", "RI", "RM", "RR", "RL",
		"LT", "LI", "LM", "LR", "LL",
		"", "", "RS", "LS" };

	private static final String[] FINGER_LABELS = { "",
		"Right Thumb", "Right Index", "Right Middle", "Right Ring", "Right Little",
		"Left Thumb", "Left Index", "Left Middle", "Left Ring", "Left Little",
		"", "", "Right Slap", "Left Slap" };

	public static int getFingerNumberByLabelTwoCharacter(String sCode)
	{
		return indexOf(FINGER_CODES, sCode);
	}

	public static int getFingerNumberByLabel(String sLabel)
	{
		return indexOf(FINGER_LABELS, sLabel);
	}

	public static String getFingerLabel(int iFinger)
	{
		// Out-of-range numbers get the empty name instead of an exception.
		if (iFinger < 0 || iFinger >= FINGER_LABELS.length)
			return "";
		return FINGER_LABELS[iFinger];
	}

	private static int indexOf(String[] sNames, String sName)
	{
		for (int i = 0; i < sNames.length; i++)
		{
			if (sNames[i].equals(sName))
				return i;
		}
		// A null name never matches, and an empty name matches index 0 before the blanks at 11 and
		// 12, so both give 0.
		return 0;
	}
}
