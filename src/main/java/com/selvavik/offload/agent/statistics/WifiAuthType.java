/*
 * Numeric codes for Wi-Fi authentication methods, with UNKNOWN coded as 0. RealTimeStats records
 * one of these for the connected network.
 */
package com.selvavik.offload.agent.statistics;

public enum WifiAuthType
{
  UNKNOWN             (0),
  OPEN                (1),
  WEP                 (2),
  WPA                 (3),
  WPA_PSK             (4),
  WPA2                (5),
  WPA2_PSK            (6),
  EAP_SIM             (7),
  EAP_PEAP_MSCHAPV2   (8),
  EAP_TTLS_MSCHAPV2   (9);

  private int value;

  private WifiAuthType(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }
}
