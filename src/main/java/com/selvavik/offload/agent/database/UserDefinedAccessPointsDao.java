/*
 * Binds DbTable to the USER_DEFINED_ACCESS_POINTS table and adds no queries of its own.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;

public class UserDefinedAccessPointsDao extends DbTable
{
  public UserDefinedAccessPointsDao(Context context)
  {
    super("USER_DEFINED_ACCESS_POINTS",
            context);
  }
}
