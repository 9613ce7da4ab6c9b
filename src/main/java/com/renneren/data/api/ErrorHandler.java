package com.renneren.data.api;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.json.simple.JSONObject;

/**
 * What an API call does when it fails: the given Handler's treatment, or a plain alert.
 */
public class ErrorHandler {

    public interface Handler {
        /**
         * Gets the server's error reply ({"error": "..."}); returns false to leave it to the
         * default alert.
         */
        boolean handle(JSONObject json);

        void handleNetworkError();
    }

    private final Activity activity;
    private final Handler handler;

    public ErrorHandler(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    void networkError() {
        if (handler != null)
            handler.handleNetworkError();
        else
            showAlert("No ha sido posible la conexión con el servidor, intenta nuevamente.");
    }

    void error(JSONObject json) {
        if (handler == null || !handler.handle(json))
            showAlert(String.valueOf(json.get("error")));
    }

    private void showAlert(String message) {
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }
}
