/*
 * Unchecked exception for failures when a message is sent; each of its four constructors passes
 * message and cause straight to RuntimeException.
 */
package com.dallavan;

/**
 * 系统通信中消息发送异常
 *
 */
public class MessageSendException extends RuntimeException {

	public MessageSendException() {
		super();
	}

	public MessageSendException(String message) {
		super(message);
	}

	public MessageSendException(Throwable cause) {
		super(cause);
	}

	public MessageSendException(String message, Throwable cause) {
		super(message, cause);
	}

}
