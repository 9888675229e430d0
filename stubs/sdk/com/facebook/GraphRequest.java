// Stand-in for com.facebook.GraphRequest (Facebook SDK, facebook-core): a Graph API call, answered on
// the main thread. "me" with the current token gives its account's id and name as e-mail; every
// other call (no picture) gets an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers Graph calls locally, unlike the Facebook SDK, which sends them over the network: only
 * "me" with the current token succeeds, giving its id and account name as "email".
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Ignores parameters and HTTP method, which the SDK sends.
     */
    public void executeAsync() {
        GraphResponse answer = new GraphResponse(null, new FacebookRequestError("no such object"));
        if ("me".equals(graphPath) && accessToken != null && accessToken == AccessToken.getCurrentAccessToken()) {
            try {
                answer = new GraphResponse(new JSONObject().put("id", accessToken.userId).put("email", accessToken.accountName), null);
            } catch (JSONException e) {
                throw new FacebookException(e.getMessage());
            }
        }
        final GraphResponse response = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
