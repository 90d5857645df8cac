/*
 * STAND-IN for the Webtrends analytics SDK, which no registry serves: the exception that
 * onScreenView throws for a bad parameter.
 */
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalWebtrendsParameterValueException(String message) {
		super(message);
	}
}
