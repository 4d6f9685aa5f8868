package com.lanvebex.enoauth.ps.utils;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

/**
 * POJO class encapsulating information about workflow used by provisioning service
 * while performing asynchronous request.
 */
public class AsyncData {
    /**
     * Boolean indicating if asynchronous mode should be used.
     */
	public boolean asyncMode = false;
    /**
     * Waiting time for provisioning service to return result(s).
     */
	public int waitingTime = 0;

    /**
     * Decode information from JsonObject into this object.
     * @param object input JSON object
     */
	public void fromJson(JsonObject object) {
		// Absent keys keep the defaults false and 0. A value of the wrong JSON type makes
		// getBoolean or getInt throw.
		if (object.containsKey("asyncMode")) {
			asyncMode = object.getBoolean("asyncMode");
		}
		if (object.containsKey("waitingTime")) {
			waitingTime = object.getInt("waitingTime");
		}
	}

    /**
     * Encode information from this object to JSON object and stores is to provided JsonObjectBuilder.
     * @param job JsonObjectBuilder to create JsonObject
     */
	public void toJson(JsonObjectBuilder job) {
		// Only non-default values are written, so a default object adds nothing to the builder.
		if (asyncMode ) {
			job.add("asyncMode", true);
		}
		if (waitingTime > 0) {
			job.add("waitingTime", waitingTime);
		}
	}
}
