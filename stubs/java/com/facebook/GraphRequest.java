// Stand-in for the Facebook Android SDK's com.facebook.GraphRequest, not the real library.
// No network: a "me" request answers the profile carried by the AccessToken as {id, name, email},
// posted to the main looper so the callback comes asynchronously, as with the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        // Stored but never read: the answer is always id, name and email, unlike the SDK, which
        // returns only requested fields.
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject objeto = null;
                if (accessToken != null) {
                    try {
                        objeto = new JSONObject();
                        objeto.put("id", accessToken.id);
                        objeto.put("name", accessToken.nome);
                        objeto.put("email", accessToken.email);
                    } catch (JSONException e) {
                        objeto = null;
                    }
                }
                if (callback != null) {
                    callback.onCompleted(objeto, new GraphResponse(objeto));
                }
            }
        });
    }
}
