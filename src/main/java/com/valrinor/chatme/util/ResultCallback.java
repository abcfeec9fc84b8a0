package com.valrinor.chatme.util;

/**
 * This is a callback handler to be implemented by classes that need to deal with results from
 * a call to simsimi.
 */
public interface ResultCallback {

	/**
	 * Deliver the reply simsimi sends regarding a question submitted to simsimi.
	 * @param query The query that was submitted to simsimi.
	 * @param reply The reply simsimi returned.
	 */
	public void onReply(String query, String reply);

}
