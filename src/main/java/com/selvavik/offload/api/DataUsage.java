/*
 * Holds byte counters per network type, each as received, sent and total, together with the date,
 * uid, icon and name of the application. Nothing here derives a total from its received and sent
 * counts, so a caller that sets rx_wifi 300 and tx_wifi 200 must also set total_wifi 500 itself.
 */
package com.selvavik.offload.api;

import android.graphics.drawable.Drawable;

/**
 * Data usage of one application (or of all applications) in bytes, received, sent and in total, per
 * network type.
 */
public class DataUsage {

	private long date;
	/**
	 * The only identity field with both a getter and a setter.
	 */
	private int uid;
	private Drawable icon;
	private String name;

	private long rx_wifi;
	private long tx_wifi;
	/**
	 * Written only through setTotal_wifi; the 2G, 3G and 4G totals follow the same rule.
	 */
	private long total_wifi;

	private long rx_2g;
	private long tx_2g;
	private long total_2g;

	private long rx_3g;
	private long tx_3g;
	private long total_3g;

	private long rx_4g;
	private long tx_4g;
	private long total_4g;

	public void setDate(long date) {
		this.date = date;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRx_wifi() {
		return rx_wifi;
	}

	public void setRx_wifi(long rx_wifi) {
		this.rx_wifi = rx_wifi;
	}

	public long getTx_wifi() {
		return tx_wifi;
	}

	public void setTx_wifi(long tx_wifi) {
		this.tx_wifi = tx_wifi;
	}

	/**
	 * Stored as given, with no check against rx_wifi plus tx_wifi.
	 */
	public void setTotal_wifi(long total_wifi) {
		this.total_wifi = total_wifi;
	}

	public long getRx_2g() {
		return rx_2g;
	}

	public void setRx_2g(long rx_2g) {
		this.rx_2g = rx_2g;
	}

	public long getTx_2g() {
		return tx_2g;
	}

	public void setTx_2g(long tx_2g) {
		this.tx_2g = tx_2g;
	}

	public void setTotal_2g(long total_2g) {
		this.total_2g = total_2g;
	}

	public long getRx_3g() {
		return rx_3g;
	}

	public void setRx_3g(long rx_3g) {
		this.rx_3g = rx_3g;
	}

	public long getTx_3g() {
		return tx_3g;
	}

	public void setTx_3g(long tx_3g) {
		this.tx_3g = tx_3g;
	}

	public void setTotal_3g(long total_3g) {
		this.total_3g = total_3g;
	}

	public long getRx_4g() {
		return rx_4g;
	}

	public void setRx_4g(long rx_4g) {
		this.rx_4g = rx_4g;
	}

	public long getTx_4g() {
		return tx_4g;
	}

	public void setTx_4g(long tx_4g) {
		this.tx_4g = tx_4g;
	}

	/**
	 * Like the other totals, whatever value is passed is kept, including one that does not match
	 * rx_4g plus tx_4g.
	 */
	public void setTotal_4g(long total_4g) {
		this.total_4g = total_4g;
	}
}
