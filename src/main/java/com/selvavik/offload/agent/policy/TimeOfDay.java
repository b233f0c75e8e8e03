package com.selvavik.offload.agent.policy;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.util.AgentLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One TimeStart/TimeStop/DateStart/DateStop interval. Times carry only a time of day until
 * adjustToDate moves them onto the current date.
 */
public class TimeOfDay {
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");

	// Values from the policy extracted by the constructor
	private Date  timeStart = null;
	private Date  timeStop  = null;
	private Date  dateStart = null;
	private Date  dateStop  = null;

	// Same times, ajusted with respect to the current date
	private Date activeStart = null;
	private Date activeStop = null;

	public TimeOfDay(DataNode node) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		timeStart = parseTime(node, "TimeStart");
		timeStop  = parseTime(node, "TimeStop");
        
		try {
			dateStart = dateFormat.parse((String)node.getChild("DateStart").getValue()); 
		}
		catch (ParseException e) {
			AgentLog.error("TimeOfDay::construct ParseException for dateStart " + e);
			dateStart = null;
		} catch (NullPointerException e) {
			dateStart = null;
		}
		// A DateStop of day D becomes the midnight that begins D+1, so the whole stop day stays
		// valid.
		try {
			dateStop  = dateFormat.parse((String)node.getChild("DateStop").getValue());
            
            // No future occurence beyond the stop day
            dateStop.setHours(0);
            dateStop.setMinutes(0);
            dateStop.setSeconds(0);
            // 24 * 3600000 = 86,400,000 ms, one day, which fits in an int.
            long timeTill = dateStop.getTime() + (24 * 3600000);
            dateStop = new Date(timeTill);
		}
		catch (ParseException e) {
			AgentLog.error("TimeOfDay::construct ParseException for dateStop " + e);
			dateStop = null;
		} catch (NullPointerException e) {
			dateStop = null;
		}
	}

	/**
	 * An 8-character value is read as HH:mm:ss and anything else as HH:mm. A missing child gives
	 * null, meaning no bound.
	 */
	private Date parseTime(DataNode node, String name) {
		try {
			String time = (String)node.getChild(name).getValue();
			if ("HH:mm:ss".length() == time.length()) {
				return timeFormat.parse(time);
			}
			return shortTimeFormat.parse(time);
		}
		catch (ParseException e) {
			AgentLog.error("TimeOfDay::construct ParseException for " + name + " " + e);
		} catch (NullPointerException e) {
			// Missing value: no time constraint
		}
		return null;
	}
	
	public boolean isActive() {
		Date now = new Date();
		adjustToDate(now);

		// Both comparisons are strict, so the exact start and stop instants are outside. A null
		// bound is open.
		boolean result = ((activeStart == null)||(now.after(activeStart))) && ((activeStop == null)||(now.before(activeStop)));
		AgentLog.debug("TimeOfDay.isActive : " + this +" : st="+ activeStart + " et="+activeStop +  "return " + result);
		return result;
	}

	private void adjustToDate(Date date) {
		// Copy dates from the policy 
		activeStart = timeStart;
		activeStop  = timeStop;

		// Ignoring year, month and day set activeStart and activeStop with time from the policy
		if (activeStart != null){
			activeStart.setYear(date.getYear());
			activeStart.setMonth(date.getMonth());
			activeStart.setDate(date.getDate());
		}

		if (activeStop != null){
			activeStop.setYear(date.getYear());
			activeStop.setMonth(date.getMonth());
			activeStop.setDate(date.getDate());
		}
        
		// Ajust activeStart and activeStop in regards to midnight
		if ((activeStart != null) && (activeStop != null) && (activeStart.after(activeStop))) {
            if (activeStop.before(date)) {
                // If activeStop already passed, the current occurence ends the day after
                long timeTill = activeStop.getTime() + (24 * 3600000);
                activeStop = new Date(timeTill);
            } else {
                // If activeStart after activeStop, current occurence started the day before 
                long timeSince = activeStart.getTime() - (24 * 3600000);
                activeStart = new Date(timeSince);
            }
		} else {
        
		    // Check if we are farther than last occurence. If so, postpone both times by a day
            if ((activeStop != null) && activeStop.before(date)) {
                long timeTill = activeStop.getTime() + (24 * 3600000);
                activeStop = new Date(timeTill);

                if (activeStart != null) {
                    long timeSince = activeStart.getTime() + (24 * 3600000);
                    activeStart = new Date(timeSince);
                }
            }
        }
		// Check date interval
		if ((activeStart == null) || ((dateStart != null) && (dateStart.after(activeStart))))
			activeStart = dateStart;

		if ((activeStop == null) || ((dateStop != null) && (dateStop.before(activeStop))))
			activeStop = dateStop;
	}

	/**
	 * Returns the upcoming start if it is still ahead, otherwise the stop. It returns null when
	 * that instant has passed or no bound exists.
	 */
	public Date getNextActiveTime() {
		Date now = new Date();
		adjustToDate(now);

		Date result = null;
		if ((activeStart != null) && now.before(activeStart))
			result = activeStart;
		else
			result = activeStop;

		if ((result == null) || now.after(result))
			result = null;
		else 
			AgentLog.debug("TimeOfDay.getNextDateForTimeConstraint : " + this + " : st=" + activeStart + " et=" + activeStop + " return " + result);
		return result;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "( timeofDayStart " + timeStart + " timeofDayStop " + timeStop + " dateStart " + dateStart + " dateStop " + dateStop + ")";
	}
}
