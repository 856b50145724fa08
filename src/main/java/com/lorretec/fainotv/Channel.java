/*
 * Holds one channel parsed from the channel list; toString gives the title, which is used to build
 * the EPG query.
 */
package com.lorretec.fainotv;

public class Channel{
	
	String id;
	String ratio;
	ChannelGroup group;
	String title;
	boolean ads;
	String source;
	boolean featured;
	String logoUrl;
	
	boolean promo;
	public boolean error;
	
	@Override
	public String toString() {
		return title;
	}		
}
