/*
 * Mutable data holder for a channel or programme entry, with times kept both as strings and as
 * Calendars; toString prints the name, the from-to range and the text.
 */
package com.lorretec.fainotv;

import java.util.Calendar;

public class TagChannel {
    public String name;
    public String from, to;
    public Calendar from_cal, to_cal;
    public String channel_id;
    public String from_original;
    public long unixtime;
    public boolean channel;
    public boolean star;
    public String text;
    public String channel_name;

    @Override
    public String toString() {
        return name+" "+from+"-"+to+" "+text;
    }
}
