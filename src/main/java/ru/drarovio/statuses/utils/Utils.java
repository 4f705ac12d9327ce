/*
 * Reports whether a string contains any of the characters *, #, % or @, logging every match.
 */
package ru.drarovio.statuses.utils;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	public static final String TAG = "Utils";

	/**
	 * Returns true on a match or when matching throws (e.g. null input): "50%" gives true, "hello"
	 * false.
	 */
	public static boolean matFilter(String str) {
        boolean flag = false;
		try { 
			Pattern P = Pattern.compile("(.*)[*#%@]+(.*)");
	        Matcher m = P.matcher(str);
	        if (m.matches()) Log.i("@@@@@@", str);
	        flag=m.matches();
    	} catch(Exception e1) {Log.e("matFilter", e1.getLocalizedMessage(), e1); flag = true;} 
        return flag;
	}
}
