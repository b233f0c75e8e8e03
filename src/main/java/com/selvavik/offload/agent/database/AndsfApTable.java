/*
 * Binds the DbTable operations to the ANDSF_ACCESS_POINTS table.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;

public class AndsfApTable extends DbTable
{

    public AndsfApTable(Context context) {
        super("ANDSF_ACCESS_POINTS", context);
    }

}
