package com.selvavik.offload.agent.database;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.selvavik.offload.api.APDetails;

public class AccessPointDetails implements APDetails {

	private String ssid;
	private String bssid;
	private Location location;
	private long numberOfLocationReports;
	private boolean favourite = false;
	private boolean inRange = false;
	/**
	 * Integer.MIN_VALUE means no signal reading has been set yet.
	 */
	private int signalLevel = Integer.MIN_VALUE;
	private boolean connected = false;
	private int linkSpeed = 0;
	private int pingRate = 0;
    private boolean configured = false;	

	@Override
	public int getPingRate()
	{
	    return pingRate;
	}
	
    @Override
	public Location getLocation()
	{
		return location;
	}

	@Override
	public long getRadius()
	{
	    // Stays 0 when the location has no extras or no RADIUS entry.
	    long radius = 0;

	    // Throws if no location has been set; check hasLocation() first.
	    Bundle locationBundle = location.getExtras();
	    
	    // Find the radius from inside the Bundle
	    if(locationBundle != null)
	    {
            Long tempRadius = locationBundle.getLong("RADIUS");

            if(tempRadius != null)
            {
                radius = tempRadius;
            }
	    }

	    return radius;
	}

	
	@Override
	public long getNumberOfLocationReports()
	{
		return numberOfLocationReports;
	}

	public AccessPointDetails(String ssid)
	{
		this.ssid = ssid;
	}

	public AccessPointDetails(String ssid, String bssid)
	{
		this(ssid);
		this.bssid = bssid;
	}

	@Override
	public String getSSID()
	{
		return ssid;
	}

	@Override
	public Integer getDistance(Location loc)
	{
		// A null reference location or no stored location yields Integer.MAX_VALUE so such points
		// sort as farthest; the distance in metres is truncated to an int.
		return loc != null && location != null ? Float.valueOf(loc.distanceTo(location)).intValue() : Integer.MAX_VALUE;
	}

	@Override
	public boolean hasLocation()
	{
		return location != null;
	}

	public void setCoordinates(double lat, double lng)
	{
		// Replaces any earlier location and resets the report count to 1, discarding the running
		// average.
		location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lng);

		// first location report
		numberOfLocationReports = 1;
	}

	/**
	 * update the known GPS coordinates of an access point
	 *
	 * @param newLatitude
	 * @param newLongitude
	 */
	public void updateLocation(double newLatitude, double newLongitude)
	{
		final String tag = "APDetails";

		if (location == null)
		{
			Log.v(tag, "Updating location of " + getKey() + " : setting to " + newLatitude + "," + newLongitude);
			setCoordinates(newLatitude, newLongitude);
		}
		else
		{
			Log.v(tag, "numberOfLocationReports=" + numberOfLocationReports);
			
			// Sum of old and new weights should equal 1.0 (100%)
			// Allocate more weight to older readings, taking into account how many there were
			final double oldFactor = (double) numberOfLocationReports / (++numberOfLocationReports);
			Log.v(tag, "oldFactor=" + oldFactor);

			// Allocate the inverse weight to new readings (so they balance)
			final double newFactor =  1.0/numberOfLocationReports;
			Log.v(tag, "newFactor=" + newFactor);

			// Calculate the new latitude and longitude values based on the weighted average
			final double updatedLatitude  = oldFactor * location.getLatitude()  + newFactor * newLatitude;
			final double updatedLongitude = oldFactor * location.getLongitude() + newFactor * newLongitude;

			// Apply the new latitude and longitude values based on the weighted average
			Log.v(tag, "Updating location of " + getKey() + " with "  + newLatitude + "," + newLongitude +
						  ". Setting location to " + updatedLatitude + "," + updatedLongitude);
			location.setLatitude(updatedLatitude);
			location.setLongitude(updatedLongitude);
		}
	}

	@Override
	public boolean isFavourite()
	{
		return favourite;
	}

	@Override
	public void setFavourite(boolean isFavourite)
	{
		this.favourite = isFavourite;
	}

	@Override
	public String getBssid()
	{
		return bssid;
	}

	@Override
	public boolean isInRange()
	{
		return inRange;
	}

	@Override
	public void setInRange(boolean inRange)
	{
		this.inRange = inRange;
	}

	@Override
	public int getSignalLevel()
	{
		return signalLevel;
	}

	@Override
	public void setSignalLevel(int signalLevel)
	{
		this.signalLevel = signalLevel;
		// Any signal reading implies the access point is in range.
		inRange = true;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public void setConnected(boolean connected)
	{
		this.connected = connected;
		// Setting connected either way also marks the point in range.
		inRange = true;
	}

	@Override
	public int getLinkSpeed()
	{
		return linkSpeed;
	}

	@Override
	public void setLinkSpeed(int linkSpeed)
	{
		this.linkSpeed = linkSpeed;
	}

	@Override
	public void setLocation(Location loc)
	{
	    this.location = loc;
	}
	
	public void setNumberOfLocationReports(long numberOfLocationReports)
	{
		this.numberOfLocationReports = numberOfLocationReports;
	}

	public String getKey()
	{
		// Identifies a single access point; a null BSSID shows as "null" in the key.
		return ssid + ":" + bssid;
	}

    @Override
    public boolean isConfigured()
    {
        return configured;
    }

    /**
     * Set flag to indicate if the accessPoint has been configured into the phones OS settings
     * @param isConfigured
     */
    @Override
    public void setConfigured(boolean isConfigured)
    {
        Log.v("APDetails", "Setting configured=" + isConfigured + " for " + getKey());
        configured = isConfigured;
    }

    @Override
    public String toString()
    {
        String str = "(APDetails ssid: '" + ssid + "'";

        str += " bssid: '" + bssid + "'";
        str += " isFavourite: " + favourite;
        str += " location: " + location;
        str += " numberOfLocationReports: " + numberOfLocationReports;
        str += " inRange: " + inRange;
        str += " signalLevel: " + signalLevel;
        str += " isConnected: " + connected;
        str += " linkSpeed: " + linkSpeed;
        str += " pingRate: " + pingRate;
        str += ")";

        return str;
    }
}
