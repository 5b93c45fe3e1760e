/*
 * Checks Common's finger tables. Codes must give the expected position numbers, every non-empty
 * name must map back to its own number, and unknown codes, unknown names and out-of-range numbers
 * must fall back to 0 or the empty name.
 */
package com.nortatec.android.mobileidib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonTest
{
	@Test
	public void codesMapToAnsiNistFingerPositions()
	{
		assertEquals(1, Common.getFingerNumberByLabelTwoCharacter("RT"));
		assertEquals(5, Common.getFingerNumberByLabelTwoCharacter("RL"));
		assertEquals(6, Common.getFingerNumberByLabelTwoCharacter("LT"));
		assertEquals(10, Common.getFingerNumberByLabelTwoCharacter("LL"));
		assertEquals(13, Common.getFingerNumberByLabelTwoCharacter("RS"));
		assertEquals(14, Common.getFingerNumberByLabelTwoCharacter("LS"));
	}

	@Test
	public void namesAndNumbersRoundTrip()
	{
		for (int i = 1; i <= 14; i++)
		{
			String sLabel = Common.getFingerLabel(i);
			// Numbers 11 and 12 have empty names and are skipped, because an empty name looks up
			// as 0.
			if (!sLabel.isEmpty())
				assertEquals(i, Common.getFingerNumberByLabel(sLabel));
		}
		assertEquals("Right Index", Common.getFingerLabel(2));
	}

	@Test
	public void unknownCodeOrNameIsNoFingerWithEmptyName()
	{
		assertEquals(0, Common.getFingerNumberByLabelTwoCharacter("XX"));
		assertEquals(0, Common.getFingerNumberByLabel("Nose"));
		// The empty string finds the blank at index 0 before the blanks at 11 and 12, so it gives
		// 0.
		assertEquals(0, Common.getFingerNumberByLabel(""));
		assertEquals("", Common.getFingerLabel(0));
		// 15 is one past the end of the tables.
		assertEquals("", Common.getFingerLabel(15));
	}
}
