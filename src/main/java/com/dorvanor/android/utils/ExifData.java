/*
 * Holds a photo's EXIF fields as strings and ints and moves them between an ExifInterface and a
 * text form. writeExifInfo copies the set fields into an ExifInterface, and toString renders one
 * tab-separated name and value per line. ExifUtil.praseExifInfo reads that text back into a new
 * instance. saveImageByByte writes raw image bytes to a temporary file, applies a given instance's
 * fields to it and returns the file path.
 */
package com.dorvanor.android.utils;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ExifData {

	public int width;

	public int length;

	/**
	 * String fields start empty so writeExifInfo skips them until set; a null set here is skipped
	 * too, since TextUtils.isEmpty treats null as empty.
	 */
	public String make = "";

	public String model = "";
	
	public String dateTime = "";

	/**
	 * Orientation, white balance and flash are written unconditionally, so an unset value goes out
	 * as 0.
	 */
	public int orientation;

	public int whiteBalance;

	public String iso = "";

	public int flash;

	public String latitude = "";

	public String latitudeRef = "";

	public String longitude = "";

	public String longitudeRef = "";

	public String aperture = "";

	public String exposureTime = "";

	public String focalLength = "";
	
	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public int getFlash() {
		return flash;
	}

	public void setFlash(int flash) {
		this.flash = flash;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLatitudeRef() {
		return latitudeRef;
	}

	public void setLatitudeRef(String latitudeRef) {
		this.latitudeRef = latitudeRef;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLongitudeRef() {
		return longitudeRef;
	}

	public void setLongitudeRef(String longitudeRef) {
		this.longitudeRef = longitudeRef;
	}

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getWhiteBalance() {
		return whiteBalance;
	}

	public void setWhiteBalance(int whiteBalance) {
		this.whiteBalance = whiteBalance;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * getTime and setTime share the dateTime field with getDateTime and setDateTime; either pair
	 * reads or changes the same value.
	 */
	public String getTime() {
		return dateTime;
	}

	public void setTime(String time) {
		this.dateTime = time;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
	
	public void setAperture(String aperture){
		this.aperture = aperture;
	}
	
	public String getAperture(){
		return aperture;
	}
	
	public void setExposureTime(String exposureTime) {
		this.exposureTime = exposureTime;
	}
	
	public String getExposureTime() {
		return exposureTime;
	}
	
	public void setFocalLength(String focalLength) {
		this.focalLength = focalLength;
	}
	
	public String getFocalLength() {
		return focalLength;
	}
	
	public void setIso(String iso) {
		this.iso = iso;
	}
	
	public String getIso() {
		return iso;
	}
	
	@SuppressWarnings("deprecation")
	public void writeExifInfo(ExifInterface exif) {
		/**
		 * write photo info: size, time, make, model, GPS, orientation,
		 * white balance, flash and camera settings
		 */
		if (width != 0 && length != 0) {
			exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH,
					String.valueOf(length));
			exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH,
					String.valueOf(width));
		}
		if (!TextUtils.isEmpty(model)) {
			exif.setAttribute(ExifInterface.TAG_MODEL, model);
		}
		if (!TextUtils.isEmpty(make)) {
			exif.setAttribute(ExifInterface.TAG_MAKE, make);
		}
		if (!TextUtils.isEmpty(dateTime)) {
			exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
		}
		if (!TextUtils.isEmpty(latitude)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
					String.valueOf(latitude));
		}
		if (!TextUtils.isEmpty(latitudeRef)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
					String.valueOf(latitudeRef));
		}
		if (!TextUtils.isEmpty(longitude)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
					String.valueOf(longitude));
		}
		if (!TextUtils.isEmpty(longitudeRef)) {
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
					String.valueOf(longitudeRef));
		}
		exif.setAttribute(ExifInterface.TAG_ORIENTATION,
				String.valueOf(orientation));
		exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE,
				String.valueOf(whiteBalance));
		/* 用于指定照片拍摄时是否闪光。0表示闪光灯未闪光，非0表示闪光灯闪光 */
		exif.setAttribute(ExifInterface.TAG_FLASH, String.valueOf(flash));
		if(!TextUtils.isEmpty(focalLength)) {
			exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH,focalLength);
		}
		// Aperture, exposure time and ISO tags are written only on API 11 and above; on older
		// systems these fields are ignored.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(!TextUtils.isEmpty(aperture)) {
				exif.setAttribute(ExifInterface.TAG_F_NUMBER,
						aperture);	
			}
			if(!TextUtils.isEmpty(exposureTime)) {
				exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME,exposureTime);	
			}
			if(!TextUtils.isEmpty(iso)) {
				exif.setAttribute(ExifInterface.TAG_ISO, iso);
			}
		}
	}

	@Override
	public String toString() {
		// Each field becomes one line of name, tab, value, for example flash\t0; the names match
		// the keys praseExifInfo looks for.
		StringBuffer sb = new StringBuffer();
		sb.append("dateTime\t").append(dateTime).append("\n");
		sb.append("flash\t").append(flash).append("\n");
		sb.append("latitude\t").append(latitude).append("\n");
		sb.append("latitudeRef\t").append(latitudeRef).append("\n");
		sb.append("longitude\t").append(longitude).append("\n");
		sb.append("longitudeRef\t").append(longitudeRef).append("\n");
		sb.append("width\t").append(width).append("\n");
		sb.append("length\t").append(length).append("\n");
		sb.append("make\t").append(make).append("\n");
		sb.append("model\t").append(model).append("\n");
		sb.append("orientation\t").append(orientation).append("\n");
		sb.append("whiteBalance\t").append(whiteBalance).append("\n");
		sb.append("aperture\t").append(aperture).append("\n");
		sb.append("exposureTime\t").append(exposureTime).append("\n");
		sb.append("focalLength\t").append(focalLength).append("\n");
		sb.append("iso\t").append(iso).append("\n");
		return sb.toString();
	}

	/**
	 * Writes the bytes to a fixed file name in a tmp directory on external storage, so each call
	 * overwrites the previous file, then adds the EXIF tags from ed. Returns the file path, or
	 * null if any step throws.
	 */
	@SuppressWarnings("deprecation")
	public static String saveImageByByte(byte[] data,
			ContentResolver cr, ExifData ed) {
		String path = null;
		try {
			String sdFilePath = Environment.getExternalStorageDirectory()
					+ "/Renren/tmp/";
			File filePath = new File(sdFilePath);
			if (!filePath.exists()) {
				// The result of mkdirs is not checked; if the directory cannot be made, opening
				// the stream throws and the method returns null.
				filePath.mkdirs();
			}
			String fileName = "test4.jpg";
			File tmpFile = new File(filePath, fileName);

			if (tmpFile != null) {
				FileOutputStream fo = new FileOutputStream(tmpFile);
				fo.write(data);
				fo.close();
			}

			// The image bytes must be fully written and closed before ExifInterface opens the
			// file, because saveAttributes rewrites that same file.
			ExifInterface ei = new ExifInterface(tmpFile.getPath());
			ed.writeExifInfo(ei);
			ei.saveAttributes();

			// Set only after saveAttributes succeeds, so a failure at any earlier step leaves the
			// result null.
			path = tmpFile.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

}
