/*
 * Static input checks, each of which throws an ARException with an error code for its kind of
 * check when the value is rejected. The pattern checks use Matcher.matches(), so the whole string
 * must fit the pattern, not just part of it. A null value is rejected before matching, with the
 * same code. One email pattern serves the email, Jabber and SIP checks.
 */
package com.obletec.utils.validation;

import com.obletec.utils.exception.ARException;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARValidation
 {
	 private static final String ipV6Pattern = "\\[([a-zA-Z0-9:]+)\\]";
	 private static final String ipPattern = "(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";  
	 /**
	  * Only this host branch captures port digits. "[::1]:80" fails because the bracketed IPv6
	  * branch has no port and the host branch allows no brackets.
	  */
	 private static final String hostPattern = "([\\w\\.\\-]+)(:(\\d+))?";  
	 
	 /**
	  * Requires exactly one @ with at least one letter, digit, dot, underscore or hyphen on each
	  * side. "a@b" passes, while "a@b@c" and "a b@c" fail.
	  */
	 private final static Pattern emailPattern = Pattern.compile("[-_\\.a-zA-Z0-9]+@[-_\\.a-zA-Z0-9]+");
	 /**
	  * Accepts an optional country code with +, an optional area code in parentheses or as digits,
	  * then seven digits or groups of 3-4 or 3-2-2. For example, "+7 (495) 123-45-67" matches,
	  * with "+7", "(495) " and "123-45-67" filling those parts.
	  */
	 private final static Pattern phonePattern = Pattern.compile("^(\\s*)?((\\+)?\\d+)?(\\s*)?(\\(\\d+\\)\\s*|\\d+)?(\\s*)?((\\d{7})|(\\d{3}-\\d{4})|(\\d{3}-\\d{2}-\\d{2}))(\\s*)?$");
	 
	 // IPv4 address, bracketed IPv6 address or host name with optional port
	 private static final Pattern ipAddressHostPattern = Pattern.compile(ipPattern + "|" + ipV6Pattern + "|" + hostPattern);
	 
	 
    protected static void checkNull(Object obj) throws ARException
    {
        if (obj == null)
        {
            throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_NULL);
        }
    }
    /**
     * Both bounds are inclusive: with from 1 and to 10, the values 1 and 10 pass, while 0 and 11
     * throw.
     */
    protected static void checkIntRange(int value, int from, int to) throws ARException
    {
        if (value < from || value > to)
        {
        	throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_INT_RANGE);
        }
    }
    protected static void checkIntPositive(int value) throws ARException
    {
        // Zero passes; only negative values throw.
        if (value < 0)
        {
        	throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_INT_POSITIVE);
        }
    }
    public static void checkStrLength(String value, int from, int to) throws ARException
    {
        // A null value gets the length error code. The bounds are inclusive, so from 1 to 3
        // accepts "abc" and rejects "".
        if (value == null || value.length() < from || value.length() > to)
        {
        	throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_STR_LENGTH);
        }
    }
    public static void checkEmail(String value) throws ARException
    {
      if (value == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_EMAIL);
      }

      Matcher matcher = emailPattern.matcher(value);
      if (!matcher.matches()) {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_EMAIL);
      }
    }
    protected static void checkIpHost(String value) throws ARException
    {
      if (value == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_IPHOST);
      }

      Matcher matcher = ipAddressHostPattern.matcher(value);
      if (!matcher.matches()) {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_IPHOST);
      }
    }
    protected static void checkJid(String value) throws ARException
    {
      if (value == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_JABBER_ADDRESS);
      }
      Matcher matcher = emailPattern.matcher(value);
      if (!matcher.matches()) {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_JABBER_ADDRESS);
      }
    }
    protected static void checkSip(String value) throws ARException
    {
      if (value == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_SIP_ADDRESS);
      }
      Matcher matcher = emailPattern.matcher(value);
      if (!matcher.matches()) {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_SIP_ADDRESS);
      }
    }
    
    /**
     * Only null is rejected; any Date value passes.
     */
    protected static void checkDate(Date date) throws ARException
    {
      if (date == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_DATE);
      }
    }
    
    protected static void checkPhone(String value) throws ARException
    {
      if (value == null)
      {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_PHONE);
      }
      Matcher matcher = phonePattern.matcher(value);
      if (!matcher.matches()) {
        throw new ARException(ARException.AR_ERR_VALIDATION_BAD_INPUT_PHONE);
      }
    }	
 }
