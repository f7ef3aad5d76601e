/*
 * Holder for the reverse geocoding answer; its lists start empty, so they stay non-null when keys
 * are absent.
 */
package com.oblatix.sports.noconfusion.response;

import java.util.ArrayList;
import java.util.List;

public class LocationData {
	public List<Result> results = new ArrayList<Result>();

	public String status;

	public static class Result {
		public String formatted_address;
		public String place_id;
		public List<String> types = new ArrayList<String>();
	}
}
