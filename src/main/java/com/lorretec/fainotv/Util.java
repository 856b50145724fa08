package com.lorretec.fainotv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean cmp(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Returns the body of a GET, or null on any failure or a status other than 200.
	 */
	public static String webGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new String(read(conn), "UTF-8");
		} catch (IOException e) {
			Log.w("Faino-Web", "GET " + url + ": " + e);
			return null;
		}
	}

	/**
	 * POSTs the bytes as JSON and returns the response body; an empty array on any failure.
	 */
	public static byte[] webPost(String url, byte[] body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return read(conn);
		} catch (IOException e) {
			Log.w("Faino-Web", "POST " + url + ": " + e);
			return new byte[0];
		}
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * "HH:mm" of seconds that already carry the server's offset, so they are formatted in UTC.
	 */
	public static String nicerTime2(long unixSeconds) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(unixSeconds * 1000));
	}

	public static Calendar toCalendar2(long unixSeconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(unixSeconds * 1000);
		return calendar;
	}
}
