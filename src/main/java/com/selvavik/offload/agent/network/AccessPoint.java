package com.selvavik.offload.agent.network;

/**
 * Interface of a access point.
 * 
 * @see MobileAccessPoint
 */
public interface AccessPoint
{
  /**
   * Get the type of connection this accesspoint represents.
   * 
   * @return The type of connection this accesspoint represents.
   */
  public int getType();
  
  /**
   * Get the priority of this accesspoint.
   * 
   * @return The priority of this accesspoint
   */
  public int getPriority();
  
  /**
   * Get the name of this accesspoint.
   * 
   * @return The name of this accesspoint.
   */
  public String getName();
  
  /**
   * Get the address of this accesspoint.
   * 
   * @return The address of this accesspoint
   */
  public String getAddress();
  
  /**
   * Get the last time this accesspoint was seen detected.
   * 
   * @return The last time this accesspoint was seen detected
   */
  public long getLastSeen();
  
  /**
   * Get the flags associated with this accesspoint.
   * 
   * @return The flags associated with this accesspoint.
   */
  public int getFlags();
}
