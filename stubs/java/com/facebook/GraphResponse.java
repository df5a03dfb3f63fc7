/*
 * Stand-in for the Facebook Android SDK 4.x (GraphResponse): what a Graph call answered.
 */
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject json;
	private final HttpURLConnection connection;
	private final FacebookRequestError error;

	GraphResponse(JSONObject json, HttpURLConnection connection, FacebookRequestError error) {
		this.json = json;
		this.connection = connection;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public JSONObject getJSONObject() {
		return json;
	}
}
