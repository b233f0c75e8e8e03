/*
 * Binds the shared DbTable behaviour to the FAVOURITE_ACCESS_POINTS table, which holds only SSIDs.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;

public class FavouriteAccessPointsDao extends DbTable
{

  public FavouriteAccessPointsDao(Context context)
  {
    super("FAVOURITE_ACCESS_POINTS",
        context);
  }
}
