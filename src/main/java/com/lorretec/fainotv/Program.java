/*
 * Plain data holder for one guide entry, with display times as strings, start and end as
 * calendars, and a star flag for alerts.
 */
package com.lorretec.fainotv;

import java.util.Calendar;

public class Program {
    public String from;
    public String to;
    public String name;
    public String text;
    public boolean star;
    public String channel_id;
    public String channel_name;
    public  Calendar from_cal;
    public Calendar to_cal;
    public long unixtime;
    public String from_original;

    @Override
    public String toString()
    {
       return (name+" "+from+"-"+to+" "+text);
    }
}
