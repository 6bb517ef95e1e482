/*
 * A plain holder for an update's version, description and APK download address. The setters store
 * values without checks, and each field stays null until it is set.
 */
package com.melbevik.app.activitys;

/* 版本信息：版本号、描述、apk下载地址 */
public class UpdateInfo {
	private String version;
	private String description;
	private String apkurl;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApkurl() {
		return apkurl;
	}

	public void setApkurl(String apkurl) {
		this.apkurl = apkurl;
	}
}
