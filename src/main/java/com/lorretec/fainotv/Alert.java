/*
 * Holds one reminder set on a channel, with its time, unix time and timer id.
 */
package com.lorretec.fainotv;

public class Alert
{
	public String channel_id;
	public String time;
	public long unixtime;
	public int timer_id;
}
