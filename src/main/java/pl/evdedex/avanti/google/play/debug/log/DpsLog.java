/*
 * Static wrappers that write to the Android log, using the category's name as the tag and
 * optionally attaching a throwable.
 */
package pl.evdedex.avanti.google.play.debug.log;

import android.util.Log;

import java.util.Locale;

/**
 * Logging over android.util.Log, tagged by category. Messages are format strings when arguments
 * follow them.
 */
public class DpsLog {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private DpsLog() {
	}

	public static void v(DpsLogCategory category, String format, Object... args) {
		Log.v(category.name(), format(format, args));
	}

	public static void d(DpsLogCategory category, String format, Object... args) {
		Log.d(category.name(), format(format, args));
	}

	public static void w(DpsLogCategory category, String format, Object... args) {
		Log.w(category.name(), format(format, args));
	}

	public static void w(DpsLogCategory category, Throwable throwable, String format, Object... args) {
		Log.w(category.name(), format(format, args), throwable);
	}

	public static void e(DpsLogCategory category, Throwable throwable) {
		// String.valueOf turns a null message into the text null rather than passing null as the
		// log message.
		Log.e(category.name(), String.valueOf(throwable.getMessage()), throwable);
	}

	public static void e(DpsLogCategory category, String format, Object... args) {
		Log.e(category.name(), format(format, args));
	}

	public static void e(DpsLogCategory category, Throwable throwable, String format, Object... args) {
		Log.e(category.name(), format(format, args), throwable);
	}

	private static String format(String format, Object... args) {
		// With no arguments the text is logged as is, so a literal percent sign needs no escaping.
		// With arguments it goes through String.format with the US locale, so %.1f of 2.5 gives
		// 2.5 on every device rather than 2,5.
		return args.length == 0 ? format : String.format(Locale.US, format, args);
	}
}
