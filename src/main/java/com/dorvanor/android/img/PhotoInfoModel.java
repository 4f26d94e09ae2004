/*
 * Holds one photo's current and original paths, id, filter, EXIF text, coordinates, album id,
 * stamp, filter type and tag, and carries them across a Parcel. writeToParcel and the Parcel
 * constructor move the twelve fields in the same order, and the read side depends on that order.
 * Equality and the hash code look only at mFilterType, mOriginPhotoPath and mStamp, so two models
 * with different ids or current paths can still be equal.
 */
package com.dorvanor.android.img;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于保存照片的信息，包括id,路径,滤镜,exif,经纬度等.
 */
public class PhotoInfoModel implements Parcelable {

	public String mOriginPhotoPath;
	public String mPhotoExifInfo;
	public String mPhotoLatitude;
	public String mPhotoLongitude;
	public String mPhotoLatLon;
	public String mPhotoAlbumId;
	public Stamp mStamp;
	public int mFilterType;
	public String mTagInfo;

	/**
	 * Here and in the shorter constructors, the original path starts out equal to the given path;
	 * only the eight-argument constructor takes it separately.
	 */
	public PhotoInfoModel(String photoId, String photoPath,
			String photoFilter, String exifInfo, String latitude,
			String longitude, String latLon) {
		super();
		this.mPhotoId = photoId;
		this.mPhotoPath = photoPath;
		this.mPhotoFilter = photoFilter;
		this.mPhotoExifInfo = exifInfo;
		this.mPhotoLatitude = latitude;
		this.mPhotoLongitude = longitude;
		this.mPhotoLatLon = latLon;
		this.mOriginPhotoPath = photoPath;
	}
	
	public PhotoInfoModel(String photoId, String photoPath, String photoFilter) {
		super();
		this.mPhotoId = photoId;
		this.mPhotoPath = photoPath;
		this.mPhotoFilter = photoFilter;
		this.mOriginPhotoPath = photoPath;
	}
	
	/**
	 * The filter defaults to "0", the same value resetPhotoInfo uses.
	 */
	public PhotoInfoModel(String photoId, String photoPath) {
		super();
		this.mPhotoId = photoId;
		this.mPhotoPath = photoPath;
		this.mPhotoFilter = "0";
		this.mOriginPhotoPath = photoPath;
	}
	
	public PhotoInfoModel(int photoId, String photoPath) {
		super();
		this.mPhotoId = String.valueOf(photoId);
		this.mPhotoPath = photoPath;
		this.mPhotoFilter = "0";
		this.mOriginPhotoPath = photoPath;
	}
	
	public PhotoInfoModel(String photoId, String photoPath,
			String photoFilter, String exifInfo, String latitude,
			String longitude, String latLon, String originPhotoPath) {
		super();
		this.mPhotoId = photoId;
		this.mPhotoPath = photoPath;
		this.mPhotoFilter = photoFilter;
		this.mPhotoExifInfo = exifInfo;
		this.mPhotoLatitude = latitude;
		this.mPhotoLongitude = longitude;
		this.mPhotoLatLon = latLon;
		this.mOriginPhotoPath = originPhotoPath;
	}
	
	/**
	 * Clears the path, id, filter and location fields, but leaves mPhotoAlbumId, mStamp,
	 * mFilterType and mTagInfo unchanged, and those last three still affect equals and hashCode.
	 */
	public void resetPhotoInfo() {
		this.mPhotoId = "";
		this.mPhotoPath = "";
		this.mPhotoFilter = "0";
		this.mPhotoExifInfo = "";
		this.mPhotoLatitude = "";
		this.mPhotoLongitude = "";
		this.mPhotoLatLon = "";
		this.mOriginPhotoPath = "";
	}

	/**
	 * Must read in exactly the order writeToParcel writes; the stamp uses Stamp's class loader to
	 * rebuild its Parcelable.
	 */
	public PhotoInfoModel(Parcel in) {
		this.mPhotoId = in.readString();
		this.mPhotoPath = in.readString();
		this.mPhotoFilter = in.readString();
		this.mPhotoExifInfo = in.readString();
		this.mPhotoLatitude = in.readString();
		this.mPhotoLongitude = in.readString();
		this.mPhotoLatLon = in.readString();
		this.mOriginPhotoPath = in.readString();
		this.mPhotoAlbumId = in.readString();
		this.mStamp = in.readParcelable(Stamp.class.getClassLoader());
		this.mFilterType = in.readInt();
		this.mTagInfo = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPhotoId);
		dest.writeString(mPhotoPath);
		dest.writeString(mPhotoFilter);
		dest.writeString(mPhotoExifInfo);
		dest.writeString(mPhotoLatitude);
		dest.writeString(mPhotoLongitude);
		dest.writeString(mPhotoLatLon);
		dest.writeString(mOriginPhotoPath);
		dest.writeString(mPhotoAlbumId);
		dest.writeParcelable(mStamp, flags);
		dest.writeInt(mFilterType);
		dest.writeString(mTagInfo);
	}

	public static final Parcelable.Creator<PhotoInfoModel> CREATOR = new Creator<PhotoInfoModel>() {

		@Override
		public PhotoInfoModel createFromParcel(Parcel source) {
			return new PhotoInfoModel(source);
		}

		@Override
		public PhotoInfoModel[] newArray(int size) {
			return new PhotoInfoModel[size];
		}
	};

    public String mPhotoId;
    public String mPhotoPath;
    public String mPhotoFilter;

	/**
	 * Uses the same three fields that equals compares, so equal models always produce equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mFilterType;
		result = prime * result + ((mOriginPhotoPath == null) ? 0 : mOriginPhotoPath.hashCode());
		result = prime * result + ((mStamp != null) ? mStamp.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so a subclass instance is never equal to a plain
		// PhotoInfoModel.
		if (getClass() != obj.getClass())
			return false;
		PhotoInfoModel other = (PhotoInfoModel) obj;
		if (mFilterType != other.mFilterType)
			return false;

        if (mOriginPhotoPath == null)
		{
			if (other.mOriginPhotoPath != null)
				return false;
		} else if (!mOriginPhotoPath.equals(other.mOriginPhotoPath))
			return false;
		
		if (mStamp == null)
		{
			if (other.mStamp != null)
				return false;
		} else if (!mStamp.equals(other.mStamp))
			return false;
		return true;
	}
}
