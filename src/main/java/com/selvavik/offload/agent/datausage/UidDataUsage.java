/*
 * Holds one uid's byte totals split by Wi-Fi, 2G, 3G and 4G, plus the last two cumulative rx/tx
 * readings passed to updateTraffic. Each add*Traffic method adds the increase between those two
 * readings to its own bucket, so it should run once after each updateTraffic; calling it again
 * before the next update counts the same bytes twice. toContentValues turns the bucket totals into
 * a database row.
 */
package com.selvavik.offload.agent.datausage;

import android.content.ContentValues;
import android.util.Log;

import com.selvavik.offload.agent.routing.HostPort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Object representing all data usage activity for a UID. There should only ever be one instance of this object
 * per UID active.
 * 
 */
public class UidDataUsage implements Serializable, Comparable {

	private Integer uid;

	private Long rx2g;
	private Long tx2g;
	private Long rx3g;
	private Long tx3g;
	private Long rx4g;
	private Long tx4g;
	private Long rxWifi;
	private Long txWifi;

	/**
	 * previous and current hold the cumulative totals from the last two updateTraffic calls, and
	 * their difference is the increase being attributed.
	 */
	private long previousRx;
	private long previousTx;
	private long currentRx;
	private long currentTx;

	private List<HostPort> transfers;

	@Override
	public int compareTo(Object another) {
		return this.compareByTraffic((UidDataUsage) another);
	}

	public UidDataUsage(Integer uid) {
		this.uid = uid;

		rx2g = 0L;
		tx2g = 0L;
		rx3g = 0L;
		tx3g = 0L;
		rx4g = 0L;
		tx4g = 0L;
		rxWifi = 0L;
		txWifi = 0L;

		previousRx = 0L;
		previousTx = 0L;
		currentRx = 0L;
		currentTx = 0L;

		transfers = new ArrayList<HostPort>();
	}

	public Integer getUid() {
		return uid;
	}

	public Long getRx2g() {
		return rx2g;
	}

	public Long getTx2g() {
		return tx2g;
	}

	public Long getRx3g() {
		return rx3g;
	}

	public Long getTx3g() {
		return tx3g;
	}

	public Long getRx4g() {
		return rx4g;
	}

	public Long getTx4g() {
		return tx4g;
	}

	public Long getRxWifi() {
		return rxWifi;
	}

	public Long getTxWifi() {
		return txWifi;
	}

	/**
	 * Moves the current reading into previous before storing the new one. Example: after (300,
	 * 100), a call with (500, 100) leaves a receive increase of 200 and a send increase of 0, and
	 * hasNewTraffic returns true.
	 */
	public void updateTraffic(long totalRx, long totalTx) {
		previousRx = currentRx;
		previousTx = currentTx;

		currentRx = totalRx;
		currentTx = totalTx;

		if (((currentTx - previousTx) > 0) || ((currentRx - previousRx) > 0)) {
			Log.d("Application", "PopulateLastTraffic. Uid " + uid + " got new traffic. " + "Sent:"
					+ (currentTx - previousTx) + ", Received:" + (currentRx - previousRx));
		}
	}

	/**
	 * True when either counter rose since the preceding update; equal or lower readings give
	 * false.
	 */
	public boolean hasNewTraffic() {
		return currentTx > previousTx || currentRx > previousRx;
	}

	public void addWifiTraffic() {
		// The Long fields are unboxed, summed and boxed again; the constructor sets each to 0, so
		// none is null here.
		rxWifi += (currentRx - previousRx);
		txWifi += (currentTx - previousTx);

		Log.d("Application", "AddWifiTransfer. Uid " + uid + " got new traffic. Sent:" + (currentTx - previousTx)
				+ ", Received:" + (currentRx - previousRx));
	}

	public void add2gTraffic() {
		rx2g += (currentRx - previousRx);
		tx2g += (currentTx - previousTx);

		Log.d("Application", "Add2gTransfer. Uid " + uid + " got new traffic. Sent:" + (currentTx - previousTx)
				+ ", Received:" + (currentRx - previousRx));
	}

	public void add3gTraffic() {
		rx3g += (currentRx - previousRx);
		tx3g += (currentTx - previousTx);

		Log.d("Application", "Add3gTransfer. Uid " + uid + " got new traffic. Sent:" + (currentTx - previousTx)
				+ ", Received:" + (currentRx - previousRx));
	}

	public void add4gTraffic() {
		rx4g += (currentRx - previousRx);
		tx4g += (currentTx - previousTx);

		Log.d("Application", "Add4gTransfer. Uid " + uid + " got new traffic. Sent:" + (currentTx - previousTx)
				+ ", Received:" + (currentRx - previousRx));
	}

	/**
	 * Orders by the latest cumulative total, largest first, because the sign of the comparison is
	 * flipped: a uid at 900 bytes sorts before one at 400.
	 */
	public int compareByTraffic(UidDataUsage arg) {
		// Note: Reversed result to sort descending
		return -Long.valueOf(currentTx + currentRx).compareTo(Long.valueOf(arg.currentTx + arg.currentRx));
	}

	/**
	 * Writes the bucket totals with the given time; the previous and current readings are not
	 * stored.
	 */
	public static final ContentValues toContentValues(long time, UidDataUsage usage) {
		ContentValues values = new ContentValues();
		values.put("DATE", time);
		values.put("UID", usage.getUid());

		values.put("RX_WIFI", usage.rxWifi);
		values.put("TX_WIFI", usage.txWifi);

		values.put("RX_2G", usage.rx2g);
		values.put("TX_2G", usage.tx2g);

		values.put("RX_3G", usage.rx3g);
		values.put("TX_3G", usage.tx3g);

		values.put("RX_4G", usage.rx4g);
		values.put("TX_4G", usage.tx4g);

		return values;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("DataUsage[");
		builder.append("uid=").append(getUid());
		builder.append(",wifi_tx=").append(getTxWifi());
		builder.append(",wifi_rx=").append(getRxWifi());
		builder.append(",2g_tx=").append(getTx2g());
		builder.append(",2g_rx=").append(getRx2g());
		builder.append(",3g_tx=").append(getTx3g());
		builder.append(",3g_rx=").append(getRx3g());
		builder.append(",4g_tx=").append(getTx4g());
		builder.append(",4g_rx=").append(getRx4g());
		builder.append("]");
		return builder.toString();
	}
}
