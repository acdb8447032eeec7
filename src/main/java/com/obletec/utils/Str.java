/*
 * String helpers: conditional appending to a StringBuilder with a delimiter, a prefix and an
 * optional font tag, an MD5 hex digest, lenient integer parsing and an emptiness check.
 */
package com.obletec.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Str {
	
	public static boolean concatStrWithComma(StringBuilder sb, String str) {
		return concatStr(sb, str, ", ", "");
	}

	/**
	 * Skips null, empty and the literal text "null"; the delimiter is added only when sb already
	 * has content, so sb "a" with str "b" gives "a, b" while an empty sb gets just "b". Returns
	 * whether anything was appended.
	 */
	public static boolean concatStr(StringBuilder sb, String str, String del, String pref) {
		if (sb!=null && str!=null && str.length()>0 && !str.equals("null")) {
			if (sb.length()>0)
				sb.append(del!=null ? del : "");
			if (pref!=null && pref.length()>0) 
				sb.append(pref);
			sb.append(str);
			return true;
		} else
			return false;
	}
	
	/**
	 * Wraps the prefix and text in a font tag for HTML rendering, with the delimiter kept outside
	 * the tag.
	 */
	public static boolean concatStrWithColor(StringBuilder sb, String str, String color, String del, String pref) {
		if (sb!=null && str!=null && str.length()>0 && !str.equals("null")) {
			if (sb.length()>0)
				sb.append(del!=null ? del : "");
			sb.append("<font color=\""+color+"\">");
			if (pref!=null && pref.length()>0) 
				sb.append(pref);
			sb.append(str);
			sb.append("</font>");
			return true;
		} else
			return false;
	}

    public final static String md5(final String s) {
        if (s == null)
            return "";
        try {
            //Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
            	// Masking makes the byte unsigned, and the loop pads to two digits, e.g. byte 10
            	// gives "0a", so the result is 32 hex characters.
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
            	while (h.length() < 2)
            		h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int parseInt(String value) {
    	return parseInt(value, 0);
    }

    /**
     * Returns def for null, empty or non-numeric text, and for values outside the int range.
     */
    public static int parseInt(String value, int def) {
    	int rv = def;
		if (value!=null && value.length()!=0)
			try {
				rv = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
			}
		return rv;
    }

    public static boolean isNotEmpty(CharSequence cs) {
    	return cs!=null && cs.length()>0;
    }
}
