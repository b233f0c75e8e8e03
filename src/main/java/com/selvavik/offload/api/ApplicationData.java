/*
 * Holds one application's usage as display strings, with its icon and name; every member is a
 * setter that stores its value as given, with no checks or conversion.
 */
package com.selvavik.offload.api;

import android.graphics.drawable.Drawable;

/**
 * Data usage of one application, with each figure formatted for display.
 */
public class ApplicationData {

	/**
	 * The uid is kept here as a string, while DataUsage keeps it as an int.
	 */
	private String uId;
	private String wiFi;
	private String secondGeneration;
	private String thirdGeneration;
	private String fourthGeneration;
	private Drawable icon;
	private String applicationName;

	public void setUId(String uId) {
		this.uId = uId;
	}

	public void setWiFi(String wiFi) {
		this.wiFi = wiFi;
	}

	public void setSecondGeneration(String secondGeneration) {
		this.secondGeneration = secondGeneration;
	}

	public void setThirdGeneration(String thirdGeneration) {
		this.thirdGeneration = thirdGeneration;
	}

	public void setFourthGeneration(String fourthGeneration) {
		this.fourthGeneration = fourthGeneration;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
