// Stand-in for the Facebook Android SDK's com.facebook.GraphResponse, not the real library.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject objeto;

    GraphResponse(JSONObject objeto) {
        this.objeto = objeto;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + objeto + ", error: null}";
    }
}
