// Stand-in for Firebase Cloud Messaging (Google Play services is not available here): a plain
// service that receives the push messages whoever plays the push host hands it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called with each push message sent to this device. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Not bindable: messages arrive through onMessageReceived. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
