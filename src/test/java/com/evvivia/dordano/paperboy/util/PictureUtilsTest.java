package com.evvivia.dordano.paperboy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The camera's rotation: an orientation in degrees rounded to a quarter turn. */
public class PictureUtilsTest {

	@Test
	public void roundsOrientationToNearestQuarterTurn() {
		// A tie at 45 rounds up. 405 acts as 45, and -46 as 314, which is nearer to 270 than to
		// 360.
		int[][] degreesToRounded = { { 44, 0 }, { 45, 90 }, { 315, 0 }, { 405, 90 }, { -46, 270 } };
		for (int[] pair : degreesToRounded) {
			assertEquals("degrees " + pair[0], pair[1], PictureUtils.roundOrientation(pair[0]));
		}
	}
}
