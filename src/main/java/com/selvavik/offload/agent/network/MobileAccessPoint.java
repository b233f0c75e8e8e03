/*
 * Describes the mobile network as an AccessPoint with constant values: type 1, priority 0, a null
 * name and address, and a last-seen time and flags of 0. It keeps no state, so every instance
 * reports the same values.
 */
package com.selvavik.offload.agent.network;

public class MobileAccessPoint implements AccessPoint
{

  @Override
  public String toString()
  {
    return "MobileAccessPoint []";
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getType()
   */
  @Override
  public int getType()
  {
    return 1;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getPriority()
   */
  @Override
  public int getPriority()
  {
    return 0;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getName()
   */
  @Override
  public String getName()
  {
    // Callers must handle null, since no name is ever given.
    return null;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getAddress()
   */
  @Override
  public String getAddress()
  {
    // Likewise null for every instance.
    return null;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getLastSeen()
   */
  @Override
  public long getLastSeen()
  {
    return 0;
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.selvavik.offload.agent.network.AccessPoint#getFlags()
   */
  @Override
  public int getFlags()
  {
    return 0;
  }

}
