/*
 * Timestamp kept as milliseconds since the Unix epoch that converts to a day-number double. In
 * that double, the whole part 25570 maps to millisecond 0 and the fraction is the part of a day.
 */
package org.quarolio.MsgConnect;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class TDateTime implements Serializable, Cloneable {
  private static int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
  /**
   * Starts at the current time; setLongTime and the converters clamp negative values to 0.
   */
  private long time = System.currentTimeMillis();
  
  public TDateTime() { }
  
  public TDateTime(double d)
  {
    this.time = dateTimeVal2Long(d);
  }
  
  public TDateTime(long l)
  {
    this.setLongTime(l);
  }
  
  public boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof TDateTime)
    {
      result = (time == ((TDateTime)o).getLongTime());
    }
    return result;
  }
  
  /**
   * Folds both halves of the long, matching equals, which compares only time.
   */
  public int hashCode()
  {
    return (int)(time ^ (time >>> 32));
  }
  
  public Object clone()
  {
    TDateTime result = null;
    try
    {
      result = (TDateTime)super.clone();
    }
    catch(Exception e)
    {
      result = null;
    }
    return result;
  }
  
  public double getDateTimeVal()
  {
    return long2DateTimeVal(time);
  }
  
  public void setDateTimeVal(double d)
  {
    time = dateTimeVal2Long(d);
  }
  
  public Calendar getCalendar()
  {
    Calendar result = Calendar.getInstance();
    result.setTime(new Date(time));
    return result;
  }
  
  public void setCalendar(Calendar c)
  {
    time = c.getTime().getTime();
  }
  
  public long getLongTime()
  {
    return time;
  }
  
  public void setLongTime(long l)
  {
    if (l < 0)
    {
      l = 0;
    }
    time = l;
  }
  
  public static double calendar2DateTimeVal(Calendar c)
  {
    return long2DateTimeVal(c.getTime().getTime());
  }
  
  public static Calendar dateTimeVal2Calendar(double d)
  {
    Calendar result = Calendar.getInstance();
    result.setTime(new Date(dateTimeVal2Long(d)));
    return result;
  }
  
  /**
   * Day numbers below 25570 give 0. Example: 25571.5 gives 0.5 day (43200000) plus 1 day
   * (86400000), so 129600000.
   */
  public static long dateTimeVal2Long(double d)
  {
    long i = (long)d;
    if (i < 25570)
    {
      return 0;
    }
    long result = (long) ( (d - i) * MILLIS_IN_DAY );
    result = result + (i - 25570) * MILLIS_IN_DAY;
    if (result < 0) result = 0;
    return result;
  }
  
  /**
   * Inverse of dateTimeVal2Long: 129600000 gives 1 whole day plus 43200000/86400000 = 0.5, so
   * 25571.5.
   */
  public static double long2DateTimeVal(long l)
  {
    if (l < 0)
    {
      l = 0;
    }
    long x = l / MILLIS_IN_DAY;
    return (double)25570 + x + (l - x * MILLIS_IN_DAY) / (double)MILLIS_IN_DAY;
  }
}
