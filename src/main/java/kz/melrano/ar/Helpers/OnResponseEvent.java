/*
 * All values are fixed at construction. The success flag and tag set go to the superclass, while
 * the response text, JSON parameters and request type are kept here and exposed only through
 * getters.
 */
package kz.melrano.ar.Helpers;

import java.util.Set;

import org.json.JSONObject;

/**
 * Event carrying a request's response, its parameters and its request type
 */
public class OnResponseEvent extends AbstractEvent {

    private String requestResponse;
    private JSONObject requestParams;
    private int requestType;

    public OnResponseEvent(boolean isSuccessful, String requestResponse, JSONObject requestParams, int requestType, Set<String> TAG) {
        super(isSuccessful, TAG);
        this.requestResponse = requestResponse;
        this.requestParams = requestParams;
        this.requestType = requestType;
    }

    public String getRequestResponse() {
        return requestResponse;
    }

    public JSONObject getRequestParams() {
        return requestParams;
    }

    public int getRequestType() {
        return requestType;
    }

}
