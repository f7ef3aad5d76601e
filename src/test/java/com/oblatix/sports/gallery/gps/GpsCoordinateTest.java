/*
 * Checks the degree, minute and second strings: the hemisphere letter follows the sign, zero
 * latitude is north, and a US default locale keeps decimal points.
 */
package com.oblatix.sports.gallery.gps;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class GpsCoordinateTest {
	@Test
	public void formatsHemispheresFromSign() {
		Locale.setDefault(Locale.US);
		GpsCoordinate c = new GpsCoordinate(-40.44625, 3.5);
		assertEquals("40°26°46.50S", c.getLatitudeString());
		assertEquals("3°30°0.00E", c.getLongitudeString());
		assertEquals("0°0°0.00N", new GpsCoordinate(0, -0.5).getLatitudeString());
		assertEquals("0°30°0.00W", new GpsCoordinate(0, -0.5).getLongitudeString());
	}
}
