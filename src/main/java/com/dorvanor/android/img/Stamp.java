/*
 * Holds one stamp's image URLs and sizes, placement offsets, download status, VIP and limited-time
 * fields, and card display text. It can be sent through a Parcel and rebuilt from one, with all
 * fields written and read in one fixed order. Two stamps are equal when their id and name match.
 * It also builds a comma-separated value of id, type and resource id for statistics uploads.
 */
package com.dorvanor.android.img;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Stamp implements Parcelable {
	/**
	 * 未下载
	 */
	public static final int UNDOWNLOADED = 1;

	/**
	 * 下载中
	 */
	public static final int DOWNLOADING = 2;

	/**
	 * 下载完成
	 */
	public static final int DONWLOADED = 3;

	/**
	 * 有数据库中的id<br/>
	 * int type,String name,String path
	 */
	public String id;
	/**
	 * 标签名字
	 */
	public String name;

	/**
	 * 水平距离
	 */
	public double horizontal;
	/**
	 * 垂直距离
	 */
	public double vertical;
	/**
	 * tiny图
	 */
	public String tinyUrl;
	/**
	 * 主图
	 */
	public String mainUrl;

	/**
	 * large图
	 */
	public String largeUrl;
	/**
	 * 高清tiny图
	 */
	public String tinyUrlHigh;

	/**
	 * 本地保存的路径
	 */
	public String localPath;
	/**
	 * 主图的宽度
	 */
	public int mainWidth;
	/**
	 * 主图的高度
	 */
	public int mainHeight;
	/**
	 * large图宽度
	 */
	public int largeWidth;
	/**
	 * large图高度
	 */
	public int largeHeight;
	/**
	 * tinyUrlHigh 的宽度
	 */
	public double scale;
	/**
	 * 用于标签排序
	 */
	public long createTime;
	/**
	 * 是否vip，0--normal,1--vip
	 */
	public int vip;

	/**
	 * 下载状态
	 */
	public int status = UNDOWNLOADED;

	/**
	 * 在数据库的位置
	 */
	public int sId;

	/**
	 * 用于标签排序
	 */
	public long insertTime;

	/**
	 * 限时vip开始时间
	 */
	public long limitedTimeBegin;
	/**
	 * 限时vip结束时间
	 */
	public long limitedTimeEnd;

	public int isLimitedTime;

	/**
	 * 针对card主题 <br/>
	 * 版本号
	 */
	public String showUrl;

	/**
	 * 针对card主题 <br/>
	 * 主题的显示文字
	 */
	public String showTitle;
	/**
	 * 针对card主题 <br/>
	 * 主题描述信息
	 */
	public String showSummary;

	/**
	 * 统计上传时使用的类型
	 */
	public static final String TYPE_DYNAMIC = "2";
	/**
	 * getUploadValue puts TYPE_LOCAL as the second field for names starting with "phototag" and
	 * TYPE_DYNAMIC for all other names.
	 */
	public static final String TYPE_LOCAL = "1";

	public Stamp() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
	 * method but not the other shifts every value after it.
	 */
	public Stamp(Parcel source) {
		id = source.readString();
		name = source.readString();
		horizontal = source.readDouble();
		vertical = source.readDouble();
		tinyUrl = source.readString();
		mainUrl = source.readString();
		largeUrl = source.readString();
		tinyUrlHigh = source.readString();
		localPath = source.readString();
		mainWidth = source.readInt();
		mainHeight = source.readInt();
		largeWidth = source.readInt();
		largeHeight = source.readInt();
		scale = source.readDouble();
		createTime = source.readLong();
		vip = source.readInt();
		status = source.readInt();
		sId = source.readInt();
		insertTime = source.readLong();

		limitedTimeBegin = source.readLong();
		limitedTimeEnd = source.readLong();
		isLimitedTime = source.readInt();

		showUrl = source.readString();
		showTitle = source.readString();
		showSummary = source.readString();
	}

	/**
	 * Android's Parcelable mechanism looks up this static CREATOR field to rebuild Stamp instances
	 * and arrays.
	 */
	public static final Parcelable.Creator<Stamp> CREATOR = new Parcelable.Creator<Stamp>() {
		@Override
		public Stamp createFromParcel(Parcel source) {
			return new Stamp(source);
		}

		@Override
		public Stamp[] newArray(int size) {
			return new Stamp[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeDouble(horizontal);
		dest.writeDouble(vertical);
		dest.writeString(tinyUrl);
		dest.writeString(mainUrl);
		dest.writeString(largeUrl);
		dest.writeString(tinyUrlHigh);
		dest.writeString(localPath);
		dest.writeInt(mainWidth);
		dest.writeInt(mainHeight);
		dest.writeInt(largeWidth);
		dest.writeInt(largeHeight);
		dest.writeDouble(scale);
		dest.writeLong(createTime);
		dest.writeInt(vip);
		dest.writeInt(status);
		dest.writeInt(sId);
		dest.writeLong(insertTime);

		dest.writeLong(limitedTimeBegin);
		dest.writeLong(limitedTimeEnd);
		dest.writeInt(isLimitedTime);

		dest.writeString(showUrl);
		dest.writeString(showTitle);
		dest.writeString(showSummary);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id and name feed the hash, matching equals, so stamps that differ only in URLs,
		// sizes or status count as equal.
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means an instance of a subclass never equals a plain Stamp.
		if (getClass() != obj.getClass())
			return false;
		Stamp other = (Stamp) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * * 获取统计用的元素信息 PB_ID, 类型(征程按现在维持的命名方式，其他按之前命名方式), 资源ID name
	 * 
	 * @return
	 */
	public String getUploadValue() {
		StringBuilder sb = new StringBuilder(id);
		// If showTitle is empty, the resource id drops the first 9 and last 4 characters of the
		// name. For example, "phototag_abc.png" gives "abc", and the result is "id,1,abc".
		if (name.startsWith("phototag")) {
			// 征程，类型1，资源ID
			String value = showTitle;
			if (TextUtils.isEmpty(value))
				value = name.substring(9,
						name.length() - 4);
			sb.append(",").append(TYPE_LOCAL);
			sb.append(",").append(value);
		} else {
			// 贴纸，类型2，资源ID
			sb.append(",").append(TYPE_DYNAMIC);
			// For other names the whole name is the resource id, which gives "id,2,name".
			sb.append(",").append(name);
		}
		return sb.toString();
	}

	public static String getUploadValue(Stamp stamp) {
		// Returned for a null stamp; it keeps the same three comma-separated fields as a real
		// value.
		String uploadValue = "-1,-1,-1"; // 贴纸ID,类型(1:征程; 2:贴纸),资源ID
		if (stamp != null) {
			uploadValue = stamp.getUploadValue();
		}

		return uploadValue;
	}

}
