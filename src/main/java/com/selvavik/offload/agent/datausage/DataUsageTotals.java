package com.selvavik.offload.agent.datausage;

/**
 * Bytes received and sent over Wi-Fi and over the mobile network, summed over all applications.
 */
public class DataUsageTotals {

	/**
	 * Each counter holds exactly the last value set and reads 0 until then; uplink maps to tx and
	 * downlink to rx.
	 */
	private long rxWifi;
	private long txWifi;
	private long rxMobile;
	private long txMobile;

	public void setRxWifi(long rxWifi) {
		this.rxWifi = rxWifi;
	}

	public void setTxWifi(long txWifi) {
		this.txWifi = txWifi;
	}

	public void setRxMobile(long rxMobile) {
		this.rxMobile = rxMobile;
	}

	public void setTxMobile(long txMobile) {
		this.txMobile = txMobile;
	}

	/**
	 * @return bytes sent over Wi-Fi
	 */
	public long getWlanUplinkBytes() {
		return txWifi;
	}

	/**
	 * @return bytes received over Wi-Fi
	 */
	public long getWlanDownlinkBytes() {
		return rxWifi;
	}

	/**
	 * @return bytes sent over the mobile network
	 */
	public long getMobileUplinkBytes() {
		return txMobile;
	}

	/**
	 * @return bytes received over the mobile network
	 */
	public long getMobileDownlinkBytes() {
		return rxMobile;
	}
}
