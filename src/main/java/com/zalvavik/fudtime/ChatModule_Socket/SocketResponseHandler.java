package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for socket event callbacks. Responses enter through handleJSONObjectResponse, and
 * subclasses handle them in execute. The context is kept for subclasses.
 */
public abstract class SocketResponseHandler {

	public Context context;

	/**
	 * constructor
	 * 
	 * @param ctx
	 *            {@link Context}
	 */
	public SocketResponseHandler(Context ctx) {
		context = ctx;
	}

	/**
	 * Called when a JSONObject response is received; logs it and passes it on
	 * to {@link #execute(String, JSONObject)}
	 * 
	 * @param serviceId
	 *            the socket event name
	 * @param response
	 *            {@link JSONObject}
	 * @throws Exception
	 *             {@link Exception}
	 */
	public void handleJSONObjectResponse(String serviceId, JSONObject response)
			throws Exception {
		// A null response throws here, before execute runs.
		Log.d("msg1234 socket",serviceId+" "+ response.toString());
		// Process the JSON
		execute(serviceId, response);
	}

	/**
	 * Implemented by subclasses to process the socket event.
	 * 
	 * @param eventName
	 *            the socket event name
	 * @param response
	 *            {@link JSONObject}
	 */
	public abstract void execute(String eventName, JSONObject response) throws JSONException;

}
