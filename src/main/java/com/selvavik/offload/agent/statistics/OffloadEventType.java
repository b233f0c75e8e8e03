/*
 * Offload and snapshot event kinds, each with a fixed numeric code from getValue(). The predicates
 * compare codes to sort events into groups. setStopEventReason in RealTimeStats relies on
 * isStopEvent to accept or reject a reason.
 */
package com.selvavik.offload.agent.statistics;

public enum OffloadEventType {
  UNKNOWN(0),
  SNAPSHOT_EVENT_WIFI_CONNECTED(1),
  SNAPSHOT_EVENT_WIFI_NOT_CONNECTED(2),
  OFFLOAD_START_EVENT(3),
  OFFLOAD_STOP_EVENT_ANDSF_INITIATED(4),
  WIFI_AUTH_ERROR_EVENT(5),
  WIFI_CONNECTION_ERROR_EVENT(6),
  WISPR_AUTH_ERROR_EVENT(7),
  WISPR_CONNECTION_ERROR_EVENT(8),
  CONNECTION_ERROR_BSSID_MODE(9),
  OFFLOAD_STOP_EVENT_CONNECTIVITY(10),
  OFFLOAD_STOP_EVENT_QOE(11),
  OFFLOAD_STOP_EVENT_RSSI(12),
  OFFLOAD_STOP_EVENT_UNKNOWN(13);

  private int value;

  private OffloadEventType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * True for the five OFFLOAD_STOP_EVENT_* kinds, including OFFLOAD_STOP_EVENT_UNKNOWN, and false
   * for start, snapshot, error and UNKNOWN kinds.
   */
  public boolean isStopEvent() {
    return value == OffloadEventType.OFFLOAD_STOP_EVENT_ANDSF_INITIATED.getValue() ||
           value == OffloadEventType.OFFLOAD_STOP_EVENT_CONNECTIVITY.getValue() ||
           value == OffloadEventType.OFFLOAD_STOP_EVENT_QOE.getValue() ||
           value == OffloadEventType.OFFLOAD_STOP_EVENT_RSSI.getValue() ||
           value == OffloadEventType.OFFLOAD_STOP_EVENT_UNKNOWN.getValue();
  }

  public boolean isStartEvent() {
    return value == OffloadEventType.OFFLOAD_START_EVENT.getValue();
  }

  /**
   * True for every kind except SNAPSHOT_EVENT_WIFI_NOT_CONNECTED, so UNKNOWN also passes.
   */
  public boolean isNotSnapshotWifiDisconnected() {
    return value != OffloadEventType.SNAPSHOT_EVENT_WIFI_NOT_CONNECTED.getValue();
  }

}
