/*
 * Holds a group shared by the channels of one session; its fixed serialVersionUID keeps the
 * serialized form stable.
 */
package com.lorretec.fainotv;

import java.io.Serializable;

public class ChannelGroup implements Serializable{
	private static final long serialVersionUID=-3342371913803882859L;
	String group_id;
	String group_name;
	boolean paid;
	String purchase_id;						
}
