/*
 * Holds details of one app file: the icon, label, size and update time are plain values the caller
 * sets, while the name and version values are read from the file's path through PackageUtils on
 * every call, never cached.
 */
package android.support.v7.app.apk.file;

import android.graphics.drawable.Drawable;

import android.support.v7.app.apk.util.PackageUtils;

import java.io.File;

public class InstalledAppInfo {
	private File appfile;
	private Drawable icon;
	private String label;
	private String size;
	private String updateTime;

	public File getAppfile() {
		return this.appfile;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	// The display name stored via setName
	public String getLabel() {
		return this.label;
	}

	// Package name read from the app's file
	public String getName() {
		return PackageUtils.getPackName(this.appfile.getPath());
	}

	public String getSize() {
		return this.size;
	}

	public String getUpdateTime() {
		return this.updateTime;
	}

	/**
	 * Like getName and getVersionN, this dereferences appfile, so setAppfile must be called first
	 * or a NullPointerException is thrown.
	 */
	public String getVersionC() {
		return PackageUtils.getPackVerC(this.appfile.getPath());
	}

	public String getVersionN() {
		return PackageUtils.getPackVerN(this.appfile.getPath());
	}

	public void setAppfile(File appfile) {
		this.appfile = appfile;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Writes label, not the value getName returns.
	 */
	public void setName(String name) {
		this.label = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
