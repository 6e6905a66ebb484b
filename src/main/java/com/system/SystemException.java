/*
 * Unchecked exception, so throwing it needs no throws clause; each constructor passes its
 * arguments unchanged to RuntimeException.
 */
package com.system;

/**
 * 系统异常: 配置文件、命令检测、JSON转换等失败时抛出
 *
 */
public class SystemException extends RuntimeException {

	public SystemException() {
		super();
	}

	public SystemException(String message) {
		super(message);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

}
