/*
 * Reacts to device callbacks: a new location fix schedules a rule re-evaluation, while cell
 * location changes are received and ignored.
 */
package com.selvavik.offload.agent.f.location;

import android.location.Location;
import android.telephony.gsm.GsmCellLocation;

import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.task.RuleEvaluationTask;

public class LocationChangeHandler implements Device.DeviceListener
{
    @Override
    public void onLocationChanged(Location location)
    {
        RuleEvaluationTask.scheduleEvaluation();
    }

    @Override
    public void onCellLocationChanged(GsmCellLocation location)
    {

    }
}
