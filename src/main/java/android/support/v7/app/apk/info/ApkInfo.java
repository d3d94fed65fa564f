/*
 * Describes one APK by its filesystem path plus a caller-set icon and label; the File and the
 * package name are both built from that path on each call rather than stored.
 */
package android.support.v7.app.apk.info;

import android.graphics.drawable.Drawable;

import android.support.v7.app.apk.util.PackageUtils;

import java.io.File;

public class ApkInfo {
	private Drawable apkicon;
	private String apklabel;
	private String apkpath;

	public File getApkFile() {
		// A new File is made on each call; with no path set, the File constructor throws
		// NullPointerException.
		return new File(this.apkpath);
	}

	public Drawable getApkIcon() {
		return this.apkicon;
	}

	public String getApkLabel() {
		return this.apklabel;
	}

	// Package name read from the APK at the stored path
	public String getApkName() {
		return PackageUtils.getPackName(this.apkpath);
	}

	public String getApkPath() {
		return this.apkpath;
	}

	public void setApkIcon(Drawable apkicon) {
		this.apkicon = apkicon;
	}

	public void setApkLabel(String apklabel) {
		this.apklabel = apklabel;
	}

	public void setApkPath(String apkpath) {
		this.apkpath = apkpath;
	}
}
