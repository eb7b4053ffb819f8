// Stand-in for com.wikitude.architect.ArchitectJavaScriptInterfaceListener (the real AR library is
// not served): only the member the app calls.
package com.wikitude.architect;

import org.json.JSONObject;

/** Receives the JSON objects the loaded AR page sends to the app. */
public interface ArchitectJavaScriptInterfaceListener {
    void onJSONObjectReceived(JSONObject jsonObject);
}
