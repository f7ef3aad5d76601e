/*
 * Holds a latitude and longitude in signed decimal degrees, either given directly or read from a
 * photo's EXIF GPS tags, and formats them back as degree, minute and second strings with a
 * hemisphere letter.
 */
package com.oblatix.sports.gallery.gps;

import android.media.ExifInterface;

public class GpsCoordinate {
  private boolean valid = false;
  public double latitude = 0.0;
  public double longitude = 0.0;
  
  public GpsCoordinate(double lat, double lng) {
    latitude = lat;
    longitude = lng;
  }
  
  public GpsCoordinate(ExifInterface exif) {
    
    String sLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
    String sLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
    String sLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
    String sLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
    
    // If any of the four tags is missing, both coordinates stay 0.0.
    if ( sLatitude == null 
        || sLatitudeRef == null 
        || sLongitude == null 
        || sLongitudeRef == null ) {
      valid = false;
      return;
    }
    
    valid = true;
    // Any reference other than N makes the latitude negative, and any reference other than E makes
    // the longitude negative.
    if ( sLatitudeRef.equals("N") ) {
      latitude = this.parseDms(sLatitude);
    } else {
      latitude = 0.0 - this.parseDms(sLatitude);
    }
    
    if ( sLongitudeRef.equals("E") ) {
      longitude = this.parseDms(sLongitude);
    } else {
      longitude = 0.0 - this.parseDms(sLongitude);
    }
  }
  
  private double parseDms(String dms) {
    // Expects three comma-separated rationals; e.g. 40/1,26/1,4620/100 gives 40 + 26/60 +
    // 46.2/3600 ≈ 40.44617.
    String[] arg = dms.split(",", 3);

    String s[] = arg[0].split("/", 2);
    double degree = Double.parseDouble(s[0]) / Double.parseDouble(s[1]);

    s = arg[1].split("/", 2);
    double minute = Double.parseDouble(s[0]) / Double.parseDouble(s[1]);

    s = arg[2].split("/", 2);
    double second = Double.parseDouble(s[0]) / Double.parseDouble(s[1]);

    double result = degree + (minute / 60.0) + (second / 3600.0);
    return result;
  }

  private String formatDms(double data) {
    // Truncates each step: 40.44617 gives 40 degrees, then 0.44617 × 60 = 26.77 gives 26 minutes,
    // then 0.77 × 60 ≈ 46.2 seconds. Callers pass the absolute value.
    int degrees = (int) data;
    double remainder = (data - degrees) * 60.0;

    int minute = (int) remainder;
    remainder = (remainder-minute) * 60.0;
    
    return String.format("%d°%d°%.2f", degrees, minute, remainder);
  }
  
  public String getLatitudeString() {
    // A negative value is printed as its magnitude with S; for example, -40.44617 becomes the 40,
    // 26, 46.20 form followed by S.
    return this.latitude < 0.0 ? formatDms(-latitude) + "S" : formatDms(latitude) + "N";
  }

  public String getLongitudeString() {
    return this.longitude < 0.0 ? formatDms(-longitude) + "W" : formatDms(longitude) + "E";
  }

  @Override
  public String toString() {
    return String.valueOf(latitude) + ", " + String.valueOf(longitude); 
  }
}
