/*
 * Sends changes to the driver's account as form posts through ApiManager.post. The values the user
 * types are passed through Communicator.encode so characters such as "&" or "=" cannot split the
 * form fields.
 */
package com.renneren.data.api.session;

import static com.renneren.server.Communicator.encode;

import com.renneren.data.api.ApiManager;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.service.ApiCompletion;
import com.renneren.settings.AppDefines;

/**
 * The driver's account calls. Without an ErrorHandler, a failure reaches the completion as 3
 * (password) or 0 (image).
 */
public class SessionApiManager extends ApiManager {

    private static final String SESSION_URL = AppDefines.SERVER_URL + "/api/session/";
    private static final String CHANGE_PASSWORD = SESSION_URL + "change_password";
    private static final String DRIVER_IMAGE = SESSION_URL + "driver_image";

    /**
     * The single shared instance; the manager keeps no state.
     */
    private static final SessionApiManager instance = new SessionApiManager();

    public static SessionApiManager getInstance() {
        return instance;
    }

    /** 1 changed, 2 wrong current password, 3 error. */
    public void changeDriverPassword(int driverId, String currentPassword, String newPassword, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Failure becomes 3, the same code as a server-side error, so callers without a handler
        // treat both alike.
        post(CHANGE_PASSWORD, "driverId=" + driverId + "&currentPassword=" + encode(currentPassword) + "&newPassword=" + encode(newPassword), 3, completion, errorHandler);
    }

    /** 1 saved. */
    public void updateDriverImage(int driverId, String url, ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler) {
        // Failure becomes 0, which is never the success code 1.
        post(DRIVER_IMAGE, "driverId=" + driverId + "&url=" + encode(url), 0, completion, errorHandler);
    }
}
