/*
 * Numeric codes for captive portal kinds, with UNKNOWN coded as 99.
 */
package com.selvavik.offload.agent.statistics;

public enum CaptivePortalType {
  UNKNOWN(99), NONE(0), WISPR1(1), WISPR2(2);

  private int value;

  private CaptivePortalType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
