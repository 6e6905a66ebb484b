/*
 * Unchecked exception for a service that fails to start; each of its four constructors forwards
 * message and cause to RuntimeException.
 */
package com.dallavan;

public class ServiceStartException extends RuntimeException {

	public ServiceStartException() {
		super();
	}

	public ServiceStartException(String message) {
		super(message);
	}

	public ServiceStartException(Throwable cause) {
		super(cause);
	}

	public ServiceStartException(String message, Throwable cause) {
		super(message, cause);
	}

}
