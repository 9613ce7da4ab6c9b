package com.renneren.data.api;

import com.renneren.data.api.service.ApiCompletion;
import com.renneren.server.Communicator;
import com.renneren.util.JSONSerializer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Base of the API managers: every reply is JSON, and a failure goes to the ErrorHandler or, when
 * there is none, to the completion as the value its callers take for a failure.
 */
public abstract class ApiManager {

    protected interface Reply {
        /** json is the parsed 2xx reply (a JSONObject or JSONArray), or null for a failure. */
        void deliver(Object json);
    }

    /**
     * A delegate that parses the reply and hands it to reply; a network failure, an error reply or
     * an unreadable one goes to errorHandler, or to reply as null when errorHandler is null.
     */
    protected static Communicator.CommunicatorDelegate delegate(final ErrorHandler errorHandler, final Reply reply) {
        return (success, result) -> {
            Object json = result == null ? null : JSONValue.parse(result);
            if (success && json != null)
                reply.deliver(json);
            else if (errorHandler == null)
                reply.deliver(null);
            else if (json instanceof JSONObject)
                errorHandler.error((JSONObject) json);
            else
                errorHandler.networkError();
        };
    }

    /** Posts a form body whose reply's "status" goes to completion, failure standing for a failure. */
    protected static void post(String url, String body, final int failure, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        Communicator.sendPostRequest(url, body, false, delegate(errorHandler,
                json -> completion.completion(json == null ? failure : number(json, "status"))));
    }

    @SuppressWarnings("unchecked")
    protected static int number(Object json, String key) {
        return ((Number) ((JSONObject) json).getOrDefault(key, 0L)).intValue();
    }

    /** The entity (or ArrayList of entities) under key, or null. */
    protected static <T> T entity(Object json, String key, Class<T> type) {
        Object value = json == null ? null : ((JSONObject) json).get(key);
        return value == null ? null : JSONSerializer.toObject(value.toString(), type);
    }
}
