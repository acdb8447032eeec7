/*
 * Checked exception that carries a numeric error code and, optionally, the exception that
 * triggered it. Codes are grouped by range: 3000 means no error, database codes start at 3100, IO
 * codes at 3200 and validation codes at 3300. Each code is its group offset plus an index.
 * getMessage reports only the code, so a caller that needs the underlying failure reads
 * getOriginalException.
 */
package com.obletec.utils.exception;

public class ARException extends Exception {
	private static final long serialVersionUID = 5702159486121394267L;
	private int _code=0;
	/**
	 * Kept only in this field. The constructors never pass it to the superclass, so getCause does
	 * not return it.
	 */
	private Exception _originalException;
	
	
	//global error definitions
	public static final int AR_ERR_NOERROR = 3000;
	
	
	//error offset definition
	private static final int AR_ERR_DB_OFFSET = 3100;
	/**
	 * The offsets are 100 apart, so a group can hold up to 100 codes before it runs into the next
	 * one.
	 */
	private static final int AR_ERR_IO_OFFSET = 3200;
	private static final int AR_ERR_VALIDATION_OFFSET = 3300;
	
	//database errors
	public static final int AR_ERR_DB_BAD_CURSOR 	= AR_ERR_DB_OFFSET + 0;
	public static final int AR_ERR_DB_BAD_CONNECTION = AR_ERR_DB_OFFSET + 1;
	public static final int AR_ERR_DB_FAILED_TO_FETCH = AR_ERR_DB_OFFSET + 2;
	public static final int AR_ERR_DB_IS_ALREADY_OPEN = AR_ERR_DB_OFFSET + 3;
	public static final int AR_ERR_DB_OPENORCREATE_NO_FILENAME = AR_ERR_DB_OFFSET + 4;
	public static final int AR_ERR_DB_OPENORCREATE_FAILED_TO_CREATE_FOLDER = AR_ERR_DB_OFFSET + 5;
	public static final int AR_ERR_DB_FAILED_TO_OPENORCREATE = AR_ERR_DB_OFFSET + 6;
	public static final int AR_ERR_DB_FAILED_TO_CLOSE = AR_ERR_DB_OFFSET + 7;
	public static final int AR_ERR_DB_QUERY_ERROR = AR_ERR_DB_OFFSET + 8;
	public static final int AR_ERR_DB_FAILED_TO_COMPILE_STATEMENT = AR_ERR_DB_OFFSET + 9;
	public static final int AR_ERR_DB_WRONG_DB_VERSION = AR_ERR_DB_OFFSET + 10;
	public static final int AR_ERR_DB_FAILEDRUNASYNC = AR_ERR_DB_OFFSET + 11;

	//IO errors
	public static final int AR_ERR_IO_INPUTSTREAM_FAILED_TO_CLOSE = AR_ERR_IO_OFFSET + 0;
	public static final int AR_ERR_IO_INPUTSTREAM_BAD_INPUT_STREAM = AR_ERR_IO_OFFSET + 1;
	public static final int AR_ERR_IO_INPUTSTREAM_EOF_ERROR = AR_ERR_IO_OFFSET + 2;
	public static final int AR_ERR_IO_INPUTSTREAM_IO_ERROR = AR_ERR_IO_OFFSET + 3;
	public static final int AR_ERR_IO_INPUTSTREAM_FILE_NOT_FOUND = AR_ERR_IO_OFFSET + 4;
	public static final int AR_ERR_IO_INPUTSTREAM_OUT_OF_BOUNDS = AR_ERR_IO_OFFSET + 5;
	public static final int AR_ERR_IO_INPUTSTREAM_DEST_NULL_POINTER = AR_ERR_IO_OFFSET + 6;

	/**
	 * Output stream codes continue the IO numbering from 3207. FILE_NOT_FOUND is 3208 and
	 * BAD_OUTPUT_STREAM is 3209, so declaration order differs from numeric order; BAD_INPUT_STREAM
	 * here is 3210.
	 */
	public static final int AR_ERR_IO_OUTPUTSTREAM_IO_ERROR = AR_ERR_IO_OFFSET + 7;
	public static final int AR_ERR_IO_OUTPUTSTREAM_BAD_OUTPUT_STREAM = AR_ERR_IO_OFFSET + 9;
	public static final int AR_ERR_IO_OUTPUTSTREAM_FILE_NOT_FOUND = AR_ERR_IO_OFFSET + 8;
	public static final int AR_ERR_IO_OUTPUTSTREAM_BAD_INPUT_STREAM = AR_ERR_IO_OFFSET + 10;
	public static final int AR_ERR_IO_OUTPUTSTREAM_FAILED_TO_CLOSE = AR_ERR_IO_OFFSET + 11;
	public static final int AR_ERR_IO_OUTPUTSTREAM_SRC_NULL_POINTER = AR_ERR_IO_OFFSET + 12;

	//form validation errors
	public static final int AR_ERR_VALIDATION_BAD_INPUT_NULL = AR_ERR_VALIDATION_OFFSET + 0;
	/**
	 * Validation codes run from 3300 to 3310; for example, BAD_INPUT_EMAIL is 3300 + 4 = 3304.
	 */
	public static final int AR_ERR_VALIDATION_BAD_INPUT_INT_RANGE = AR_ERR_VALIDATION_OFFSET + 1;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_INT_POSITIVE = AR_ERR_VALIDATION_OFFSET + 2;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_STR_LENGTH = AR_ERR_VALIDATION_OFFSET + 3;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_EMAIL = AR_ERR_VALIDATION_OFFSET + 4;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_IPHOST = AR_ERR_VALIDATION_OFFSET + 5;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_JABBER_ADDRESS = AR_ERR_VALIDATION_OFFSET + 6;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_SIP_ADDRESS = AR_ERR_VALIDATION_OFFSET + 7;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_DATE = AR_ERR_VALIDATION_OFFSET + 8;
	public static final int AR_ERR_VALIDATION_BAD_INPUT_PHONE = AR_ERR_VALIDATION_OFFSET + 9;
	public static final int AR_ERR_VALIDATION_WRONG_IN_PARAMS = AR_ERR_VALIDATION_OFFSET + 10;
	
	
	public ARException(int errorcode) {
		_code = errorcode;
	}
	
	/**
	 * Stores origin as given, including null, and getOriginalException returns it unchanged.
	 */
	public ARException(int errorcode,Exception origin) {
		_code = errorcode;
		_originalException = origin;
	}
	
	public int getErrorCode() {
		return _code;
	}
	
	public Exception getOriginalException() {
		return _originalException;
	}
	
	/**
	 * Returns only "error code: " plus the number, for example "error code: 3101" for
	 * AR_ERR_DB_BAD_CONNECTION. No text from the original exception is included.
	 */
	@Override
	public String getMessage() {
		String message ;
		message = "error code: " +_code;
		return message;
	}
}
