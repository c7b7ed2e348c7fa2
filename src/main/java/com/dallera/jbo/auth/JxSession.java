/*
 * Publishes a long job's message and progress through the Struts ActionContext session map under
 * the keys message and progress. Outside a request, or without a session, the call does nothing.
 */
package com.dallera.jbo.auth;

import com.opensymphony.xwork2.ActionContext;

import java.util.Map;

/**
 * The user's session as the framework sees it.
 */
public class JxSession {

	/**
	 * Keeps the message and the progress (0..100) of a long job in the web session, for the page to show.
	 */
	public static void putMessageAndProgress(String message, double progress) {
		ActionContext ctx = ActionContext.getContext();
		Map<String, Object> session = ctx == null ? null : ctx.getSession();
		if (session != null) {
			session.put("message", message);
			session.put("progress", progress);
		}
	}
}
