/*
 * Small helpers: a lenient int parser with a fallback value, and a local-time timestamp in the
 * form year-month-day hour:minute:second.millis.
 */
package com.lormerio.android.shared;

import java.util.Calendar;

/** Data tools. */
public class DataTools {
	/** Omdan en int, eller default. */
	public static int getInt(Object o, int def) {
		int result = def;
		// Null input, or text that is not an int such as "12x", ends in the fallback value.
		try {
			result = Integer.parseInt(o.toString());
		} catch(Throwable t) {
			;
		}
		return result;
	}
 
	/** Get current time in specific string format. */
	public static String getCurrentTimestamp() {
		StringBuilder sb = new StringBuilder();
		Calendar now = Calendar.getInstance();
		sb.append(now.get(Calendar.YEAR));
		sb.append('-');
		// Calendar months start at 0, so January comes back as 0 and is written as "01".
		int work = now.get(Calendar.MONTH)+1;
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		sb.append('-');
		work = now.get(Calendar.DAY_OF_MONTH);
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		sb.append(' ');
		work = now.get(Calendar.HOUR_OF_DAY);
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		sb.append(':');
		work = now.get(Calendar.MINUTE);
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		sb.append(':');
		work = now.get(Calendar.SECOND);
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		sb.append('.');
		work = now.get(Calendar.MILLISECOND);
		// Milliseconds are padded to three digits, so 7 becomes "007" and 45 becomes "045".
		if(work<100) {
			sb.append('0');
		}
		if(work<10) {
			sb.append('0');
		}
		sb.append(work);
		return sb.toString();
	}
}
