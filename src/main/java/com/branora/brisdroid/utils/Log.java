package com.branora.brisdroid.utils;

/**
 * Logging over android.util.Log. The message is formatted only when arguments are given, so a
 * message that carries server text with a '%' in it is logged as it is.
 */
public class Log {

	private static String format(String message, Object... args) {
		return args.length == 0 ? message : String.format(message, args);
	}

	public static void i(String tag, String message, Object... args) {
		android.util.Log.i(tag, format(message, args));
	}

	public static void d(String tag, String message, Object... args) {
		android.util.Log.d(tag, format(message, args));
	}

	public static void w(String tag, String message, Object... args) {
		android.util.Log.w(tag, format(message, args));
	}

	public static void e(String tag, String message, Object... args) {
		android.util.Log.e(tag, format(message, args));
	}
}
