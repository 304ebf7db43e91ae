/*
 * Holds three static request code values, numbered one apart starting at 3000.
 */
package com.bosch.app.cosa.view;

/**
 * Request code values.
 */
public abstract class RequestCodes
{
	public static int REQUEST_CODE_FIRST = 3000;

	public static int REQUEST_CODE_SECOND = 3001;

	public static int REQUEST_CODE_THIRD = 3002;
}
