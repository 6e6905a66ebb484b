/*
 * Unchecked exception for a failed node initialization; each of its four constructors simply
 * forwards message and cause to RuntimeException.
 */
package com.dallavan;

/**
 * 节点初始化异常
 *
 */
public class NodeInitException extends RuntimeException {

	public NodeInitException() {
		super();
	}

	public NodeInitException(String message) {
		super(message);
	}

	public NodeInitException(Throwable cause) {
		super(cause);
	}

	public NodeInitException(String message, Throwable cause) {
		super(message, cause);
	}

}
