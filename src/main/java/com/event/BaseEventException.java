/*
 * Unchecked exception the event bus throws when no listener is registered, a message ID is reused
 * or unknown, a reply times out, or a wait is interrupted.
 */
package com.event;

public class BaseEventException extends RuntimeException{
	private static final long serialVersionUID = 5764607426445470363L;



	public BaseEventException() {
	}



	public BaseEventException(String message) {
		super(message);
	}



	public BaseEventException(Throwable cause) {
		super(cause);
	}



	public BaseEventException(String message, Throwable cause) {
		super(message, cause);
	}
	
	

}
