/*
 * Reads EXIF tags from an image file through one ExifInterface opened in the constructor, which
 * also caches the GPS position. The instance getters and readExifInfo pull tags from that
 * interface, and readExifInfo gathers them into an ExifData. The static praseExifInfo rebuilds an
 * ExifData from the text that ExifData.toString produces.
 */
package com.dorvanor.android.utils;

import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;

public class ExifUtil {

	private ExifInterface exif = null;

	/**
	 * 255 marks a coordinate as unread; getLatLong fills the array only when the file has a GPS
	 * position.
	 */
	private float[] latlon = { 255, 255 };

	/**
	 * If the file cannot be opened, exif stays null and readExifInfo then returns null.
	 */
	public ExifUtil(String filename) {
		try {
			exif = new ExifInterface(filename);
			if (exif != null) {
				exif.getLatLong(latlon);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getWidth() {
		return exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
	}

	public int getLength() {
		return exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
	}

	public String getModel() {
		return exif.getAttribute(ExifInterface.TAG_MODEL);
	}

	/**
	 * Converts degrees to millionths, for example 31.5 to 31500000; an unread or zero value
	 * returns 255000000 instead.
	 */
	public long getLat() {
		return (latlon[0] == 255 || latlon[0] == 0) ? 255000000
				: (long) (latlon[0] * 1E6F);
	}

	public long getLon() {
		return (latlon[1] == 255 || latlon[1] == 0) ? 255000000
				: (long) (latlon[1] * 1E6F);
	}

	public String getTime() {
		return (exif != null) ? exif.getAttribute(ExifInterface.TAG_DATETIME)
				: null;
	}

	@SuppressWarnings("deprecation")
	public ExifData readExifInfo() {
		ExifData data = null;
		if (exif != null) {
			data = new ExifData();
			// String tags missing from the file come back null, and missing int tags become -1,
			// except width and length, which default to 0.
			data.setLength(getLength());
			data.setWidth(getWidth());
			data.setModel(getModel());
			data.setTime(getTime());
			data.setMake(exif.getAttribute(ExifInterface.TAG_MAKE));
			data.setFlash(exif.getAttributeInt(ExifInterface.TAG_FLASH, -1));
			data.setLatitude(exif
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			data.setLatitudeRef(exif
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			data.setLongitude(exif
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			data.setLongitudeRef(exif
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			data.setOrientation(exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1));
			data.setWhiteBalance(exif.getAttributeInt(
					ExifInterface.TAG_WHITE_BALANCE, -1));
			data.setFocalLength(exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
			// Aperture, exposure time and ISO are read only on API 11 and above, matching
			// ExifData.writeExifInfo.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				data.setAperture(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
				data.setExposureTime(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
				data.setIso(exif.getAttribute(ExifInterface.TAG_ISO));
			}
		}
		return data;
	}

	/**
	 * Splits the text into lines and each line at tabs; a line with no value after the tab, such
	 * as make\t, is skipped, and unknown names are ignored. For example width\t640 sets width to
	 * 640, while a non-numeric value for an int field throws NumberFormatException.
	 */
	public static ExifData praseExifInfo(String exifString) {
		// A null or empty string yields null rather than an empty ExifData.
		if (exifString == null || "".equals(exifString)) {
			return null;
		}
		ExifData data = new ExifData();
		String temp[] = exifString.split("\n");
		for (int i = 0; i < temp.length; ++i) {
			String str[] = temp[i].split("\t");
			if (str.length > 1) {
				if (str[0] != null && "length".equals(str[0])) {
					data.setLength(Integer.valueOf(str[1]));
				} else if (str[0] != null && "width".equals(str[0])) {
					data.setWidth(Integer.valueOf(str[1]));
				} else if (str[0] != null && "dateTime".equals(str[0])) {
					data.setDateTime(str[1]);
				} else if (str[0] != null && "flash".equals(str[0])) {
					data.setFlash(Integer.valueOf(str[1]));
				} else if (str[0] != null && "latitude".equals(str[0])) {
					data.setLatitude(str[1]);
				} else if (str[0] != null && "latitudeRef".equals(str[0])) {
					data.setLatitudeRef(str[1]);
				} else if (str[0] != null && "longitude".equals(str[0])) {
					data.setLongitude(str[1]);
				} else if (str[0] != null && "longitudeRef".equals(str[0])) {
					data.setLongitudeRef(str[1]);
				} else if (str[0] != null && "make".equals(str[0])) {
					data.setMake(str[1]);
				} else if (str[0] != null && "model".equals(str[0])) {
					data.setModel(str[1]);
				} else if (str[0] != null && "orientation".equals(str[0])) {
					data.setOrientation(Integer.valueOf(str[1]));
				} else if (str[0] != null && "whiteBalance".equals(str[0])) {
					data.setWhiteBalance(Integer.valueOf(str[1]));
				} else if (str[0] != null && "aperture".equals(str[0])) {					
					data.setAperture(str[1]);
				} else if (str[0] != null && "exposureTime".equals(str[0])) {					
					data.setExposureTime(str[1]);
				} else if (str[0] != null && "focalLength".equals(str[0])) {
					data.setFocalLength(str[1]);
				} else if (str[0] != null && "iso".equals(str[0])) {	
					data.setIso(str[1]);
				}
			}
		}
		return data;
	}

	
}
