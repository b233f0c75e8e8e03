/*
 * Binds DbTable to the STATISTICS table and lets callers close the inherited helper.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;

public class StatisticsDao extends DbTable
{

  public StatisticsDao(Context context)
  {
    super("STATISTICS", context);
  }

  public void closeDatabase() {
    helper.close();
  }
}
