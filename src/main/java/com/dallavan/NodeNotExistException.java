/*
 * Unchecked exception raised when a communication node does not exist; each of its four
 * constructors forwards message and cause to RuntimeException.
 */
package com.dallavan;

/**
 *通信节点不存在的异常
 *
 */
public class NodeNotExistException extends RuntimeException {

	public NodeNotExistException() {
		super();
	}

	public NodeNotExistException(String message) {
		super(message);
	}

	public NodeNotExistException(Throwable cause) {
		super(cause);
	}

	public NodeNotExistException(String message, Throwable cause) {
		super(message, cause);
	}

}
