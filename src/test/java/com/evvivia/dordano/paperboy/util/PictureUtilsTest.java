package com.evvivia.dordano.paperboy.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The camera's rotation: an orientation in degrees rounded to a quarter turn. */
public class PictureUtilsTest {

	@Test
	public void roundsOrientationToNearestQuarterTurn() {
		int[][] degreesToRounded = { { 0, 0 }, { 44, 0 }, { 45, 90 }, { 134, 90 }, { 135, 180 },
				{ 314, 270 }, { 315, 0 }, { 359, 0 }, { 360, 0 }, { 405, 90 }, { -44, 0 }, { -46, 270 }, { -90, 270 } };
		for (int[] pair : degreesToRounded) {
			assertEquals("degrees " + pair[0], pair[1], PictureUtils.roundOrientation(pair[0]));
		}
	}
}
