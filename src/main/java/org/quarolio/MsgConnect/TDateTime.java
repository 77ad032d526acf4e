package org.quarolio.MsgConnect;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds milliseconds since the epoch. The double form counts whole days before the point and the
 * elapsed fraction of a day after it.
 */
public class TDateTime
    implements Serializable, Cloneable
{

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static int MILLIS_IN_DAY = 86400000;
    private long time;

    /** Empty constructor initializing to current date and time. */
    public TDateTime()
    {
        time = System.currentTimeMillis();
    }

    /**
     * Constructor initializing with value from double time.
     * @param dateTimeVal - value to initialize with
     */
    public TDateTime(double dateTimeVal)
    {
        time = dateTimeVal2Long(dateTimeVal);
    }

    /**
     * Constructor initializing with value from {@link java.lang.System#currentTimeMillis()}
     * @param time - the time value to initialize with.
     */
    public TDateTime(long time)
    {
        // Negative values are stored as 0.
        setLongTime(time);
    }

    /**
     * Compares this TDateTime object with the specified TDateTime <I>other</I>.
     * @param other - the TDateTime object to compare with
     * @return true if TDateTime objects equal to each other, otherwise false.
     */
    public boolean equals(Object other)
    {
        if(other instanceof TDateTime)
            return time == ((TDateTime)other).getLongTime();
        else
            return false;
    }

    /**
     * Equal TDateTime objects give the same hash code.
     */
    public int hashCode()
    {
        return (int)(time ^ (time >>> 32));
    }

    /**
     * Clones this TDateTime object.
     * @return the {@link java.lang.Object} object.
     */
    public Object clone()
    {
        TDateTime dt = null;
        try
        {
            // A shallow copy is complete here because the only instance state is a long.
            dt = (TDateTime)super.clone();
            return dt;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /** Returns value of this TDateTime object as double value.
     *  Value consists from 2 parts: integer part is number of calendar days,
     *  and fractional part is the elapsed fraction of the day.
     *  @return the double value representing this date.
     */
    public double getDateTimeVal()
    {
        return long2DateTimeVal(time);
    }

    /** Initializes the value of this TDateTime object from double value.
     *  For details check {@link #getDateTimeVal()}.
     *  @param dateTimeVal - date and time in double format - refer to
     *  {@link #getDateTimeVal()} for details.
     */
    public void setDateTimeVal(double dateTimeVal)
    {
        time = dateTimeVal2Long(dateTimeVal);
    }

    /** Retrieves the value of this TDateTime object as {@link java.util.Calendar} object.
     *  @return the {@link java.util.Calendar} object representing this object.
     */
    public Calendar getCalendar()
    {
        // Calendar.getInstance() uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        return cal;
    }

    /** Initializes the value of this TDateTime object with Calendar object.
     *  @param cal - the Calendar object to initialize this object with.
     */
    public void setCalendar(Calendar cal)
    {
        time = cal.getTime().getTime();
    }

    /**
     * Gets the value of this TDateTime object as long.
     * @return the time (since start of Epoch in milliseconds)
     * value of this TDateTime object.
     */
    public long getLongTime()
    {
        return time;
    }

    /**
     * Initializes this TDateTime object with long value.
     * @param time - long value to initialize this object with.
     */
    public void setLongTime(long time)
    {
        if(time < 0)
            time = 0L;
        this.time = time;
    }

    /** Converts java.util.Calendar value to double value.
     *  @param cal - the Calendar value to convert.
     *  @return the double value representing the Calendar.
     */
    public static double calendar2DateTimeVal(Calendar cal)
    {
        long l = cal.getTime().getTime();
        return long2DateTimeVal(l);
    }

    /** Converts double value to Calendar object
     *  @param val - the double value to convert
     *  @return the Calendar object
     */
    public static Calendar dateTimeVal2Calendar(double val)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(dateTimeVal2Long(val)));
        return cal;
    }

    /** Converts double value to long.
     *  For details refer to {@link #getDateTimeVal()}.
     *  @param val - the double value to convert
     *  @return the long value.
     */
    public static long dateTimeVal2Long(double val)
    {
        // Any whole part below 25570 maps to 0. For example, 25570.5 gives 43,200,000 ms, and
        // 25571.25 gives 86,400,000 + 21,600,000 = 108,000,000 ms.
        long wholePart = (long)val;
        if(wholePart < 25570L)
            return 0L;
        long ret = (long)((val - wholePart) * MILLIS_IN_DAY);
        ret += (wholePart - 25570L) * MILLIS_IN_DAY;
        if(ret < 0L)
            return 0L;
        return ret;
    }

    /** Converts long value to double.
     *  For details refer to {@link #getDateTimeVal()}.
     *  @param time - the long value to convert.
     *  @return the double value.
     */
    public static double long2DateTimeVal(long time)
    {
        // Negative times are clamped to 0, so the result is never below 25570. For example,
        // 129,600,000 ms is 1 day plus 43,200,000 ms, which gives 25571.5.
        if(time < 0L)
            time = 0L;
        double ret = 25570D;
        long temp = time / MILLIS_IN_DAY;
        ret += temp;
        // Whole days are taken off as a long first, so only the remainder goes through double
        // division.
        time -= temp * MILLIS_IN_DAY;
        ret += (double)time / MILLIS_IN_DAY;
        return ret;
    }
}
