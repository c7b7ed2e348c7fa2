/*
 * A checked exception that carries only a message and has no constructor for a cause.
 */
package com.dallera.jbo.util;

/**
 * 框架的业务异常，消息给用户看
 */
public class JxException extends Exception {

	private static final long serialVersionUID = 1L;

	public JxException(String message) {
		super(message);
	}
}
