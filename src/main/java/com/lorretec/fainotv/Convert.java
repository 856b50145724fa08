/*
 * Parses a string to an int, giving 0 for null or unparsable input such as "12a".
 */
package com.lorretec.fainotv;

public class Convert{
	public static int toInt(String s){

		int out;
		if(s==null){
			out=0;
		}else{
			try{
				out=Integer.parseInt(s);
			}catch(NumberFormatException e){
				out=0;
				e.printStackTrace();
			}
		}
		return out;
	}
}
