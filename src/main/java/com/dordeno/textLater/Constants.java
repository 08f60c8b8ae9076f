/*
 * Holds preference key names with their default values, and a static Context field that stays null
 * until something assigns it.
 */
package com.dordeno.textLater;

import android.content.Context;

public class Constants {
	public final static String INTERVAL="Interval";
	public static final String PREFRENCES="TextLater:Preferences";
	public final static int DEFAULT_INTERVAL=15;

	public static final String SAVE_SMS_MESSAGES = "SaveSMS";
	public static final boolean DEFAULT_SAVE_SMS_MESSAGES = true;
	
	public static Context currentContext=null;
}
