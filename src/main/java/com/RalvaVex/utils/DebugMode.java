/*
 * Wrappers around standard output and the Android log that print only while Utilities.debugMode is
 * true. Logging calls can stay in place and all be switched by that one flag.
 */
package com.RalvaVex.utils;

import android.util.Log;

public class DebugMode {

	public static void System_out_print(String mess) {
		if (Utilities.debugMode) { System.out.println(mess); }
	}
	public static void Log_i_print(String tag, String mess) {
		if (Utilities.debugMode) { Log.i(tag, mess); }
	}
	public static void Log_d_print(String tag, String mess) {
		if (Utilities.debugMode) { Log.d(tag, mess); }
	}
	public static void Log_e_print(String tag, String mess) {
		if (Utilities.debugMode) { Log.e(tag, mess); }
	}
	public static void Log_w_print(String tag, String mess) {
		if (Utilities.debugMode) { Log.w(tag, mess); }
	}
}
