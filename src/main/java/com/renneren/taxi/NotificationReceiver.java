package com.renneren.taxi;

import com.renneren.entity.Service;

/**
 * Receives the service events pushed by the server.
 */
public interface NotificationReceiver {

    /**
     * A service offered to the taxi, or one taken from the street.
     */
    void onServiceRequestedReceived(Service service);

    /**
     * An offered service was cancelled.
     */
    void onServiceCancellationReceived(Service service);
}
