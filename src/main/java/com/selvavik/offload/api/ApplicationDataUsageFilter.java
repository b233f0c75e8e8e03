package com.selvavik.offload.api;

/**
 * Periods over which data usage is read; each period ends now.
 */
public enum ApplicationDataUsageFilter {

	/**
	 * The last 30 days, in buckets of one day.
	 */
	MONTH(30L * 24 * 60 * 60 * 1000, 24L * 60 * 60 * 1000);

	/**
	 * Both in milliseconds; MONTH buckets are 86 400 000 ms, one day.
	 */
	private final long length;
	private final long roundDenominator;

	private ApplicationDataUsageFilter(long length, long roundDenominator) {
		this.length = length;
		this.roundDenominator = roundDenominator;
	}

	/**
	 * @return the time the period starts, in milliseconds since the epoch
	 */
	public long getTime() {
		// For MONTH this is now minus 2 592 000 000 ms.
		return System.currentTimeMillis() - length;
	}

	/**
	 * @return the size in milliseconds of the buckets dates are rounded to
	 */
	public long getRoundDenominator() {
		return roundDenominator;
	}
}
