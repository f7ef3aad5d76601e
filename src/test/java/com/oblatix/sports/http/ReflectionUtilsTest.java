/*
 * Checks that populateFromJson fills only JsonField-annotated fields, including ones inherited
 * from a generic superclass.
 */
package com.oblatix.sports.http;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectionUtilsTest {
	@JsonField
	public static class Inner {
		@JsonField(name = "v") public int v;
	}

	public static class Base<T> {
		@JsonField(name = "name") public String name = "keep";
	}

	public static class Reply extends Base<String> { // a generic superclass: its fields are filled too
		/**
		 * With the main name absent, the alternate val wins over v2, as the first test shows.
		 */
		@JsonField(name = "value", alternateNames = {"val", "v2"}) public String value;
		@JsonField(name = "items") public String[] items;
		/**
		 * The default of 7 shows when a field is left alone, while a numeric string such as 12 is
		 * converted to an int.
		 */
		@JsonField(name = "count") public int count = 7;
		@JsonField(name = "inner") public Inner inner;
		public String plain = "untouched";
	}

	@Test
	public void fillsAnnotatedFieldsByNameAndAlternates() throws Exception {
		Reply r = new Reply();
		ReflectionUtils.populateFromJson(new JSONObject(
				"{\"val\":\"a\",\"v2\":\"b\",\"items\":[\"x\",\"y\"],\"count\":\"12\",\"inner\":{\"v\":3},\"plain\":\"p\",\"name\":null}"), r);
		assertEquals("a", r.value);
		assertArrayEquals(new String[]{"x", "y"}, r.items);
		assertEquals(12, r.count);
		assertEquals(3, r.inner.v);
		assertEquals("untouched", r.plain);
		assertEquals("keep", r.name);
	}

	@Test
	public void emptyArrayAndAbsentKeysLeaveFields() throws Exception {
		Reply r = new Reply();
		r.items = new String[]{"old"};
		// An empty array leaves the existing array in place.
		ReflectionUtils.populateFromJson(new JSONObject("{\"items\":[],\"name\":\"n\"}"), r);
		assertArrayEquals(new String[]{"old"}, r.items);
		assertEquals(7, r.count);
		assertEquals("n", r.name);
	}
}
