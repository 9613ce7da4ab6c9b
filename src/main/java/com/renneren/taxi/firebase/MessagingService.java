/*
 * Handles Firebase data messages for the taxi driver app, routing each one by its "type" data
 * entry and keeping a periodic location upload running. For each event the handler picks one of
 * three paths from the static mainActivity reference. It calls the activity's matching handler on
 * the UI thread when the activity is in the foreground. It reuses the activity's intent, either
 * relaunching it or posting a notification, when the activity is in the background, and it builds
 * a fresh MainActivity intent when none is set. Event data reaches the activity as intent extras:
 * an empty marker extra naming the event, plus its payload. The static location timer is shared by
 * all instances, started at the end of message handling and stopped on logout, and it reads the
 * saved taxi from preferences on each tick.
 */
package com.renneren.taxi.firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.renneren.entity.ChatMessage;
import com.renneren.entity.Service;
import com.renneren.location.Location;
import com.renneren.settings.Preferences;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.entity.Taxi;
import com.renneren.taxi.ui.view.login.LoginView;
import com.renneren.util.JSONSerializer;
import com.renneren.util.PushNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    /**
     * These codes are passed as the notification id to PushNotification.build, and as the request
     * code of the notification's PendingIntent.
     */
    public static final int SERVICE_START = 1;
    public static final int SERVICE_CANCEL = 2;
    public static final int SERVICE_FINISH = 3;
    public static final int SERVICE_COMPLETE = 4;
    public static final int CHAT_MESSAGE = 5;
    public static final int SERVICE_CONTINUE = 6;
    public static final int SERVICE_DESTINATION_CHANGED = 7;

    private static int unreadMessages = 0;
    /**
     * Single shared timer; null means no upload is scheduled, which startLocationTimer checks so
     * that repeated messages never stack a second schedule.
     */
    private static Timer locationTimer;

    /**
     * Activity the handlers dispatch to; every branch reads null as no running activity and falls
     * back to starting one, posting a notification, or dropping the event.
     */
    public static MainActivity mainActivity;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs first on every message, before any Preferences read or write in the branches or in
        // startLocationTimer.
        Preferences.setPrefsName(this);
        // Set before any PushNotification is built in the branches below.
        Preferences.simplePushNotificationIcon = MainActivity.appLogo;

        Log.d("MessagingService", "From: " + remoteMessage.getFrom());
        Log.d("MessagingService", "Notification Message Body: " + remoteMessage.getData());

        // Any exception in a branch lands in the outer catch, after which startLocationTimer still
        // runs.
        try {
            final String type = remoteMessage.getData().get("type");
            Log.i("onMessageReceived", "type: " + type);

            // A message without a "type" entry throws here and skips every branch. Preferences are
            // cleared before the in-memory fields, so the startLocationTimer call at the end finds
            // no taxi and schedules nothing.
            if (type.equals("LOGOUT")) {
                Preferences.saveObject(this, "service", null);
                Preferences.saveObject(this, "driver", null);
                Preferences.saveObject(this, "taxi", null);

                MainActivity.service = null;
                MainActivity.driver = null;
                MainActivity.taxi = null;

                if (mainActivity != null) {
                    // The timer is stopped only when an activity is set; otherwise it keeps
                    // ticking, but each tick returns early because the saved taxi is now null.
                    stopLocationTimer();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.showView(new LoginView(mainActivity, MainActivity.view), true, true, null);
                            mainActivity.uiManager.unlockScreen();
                            mainActivity.uiManager.showAlert("Saliendo", "Tu sesión ha caducado en este dispositivo.");
                        }
                    });
                }
            } else if (type.equals("SERVICE_REQUEST")) {
                // A null result from JSONSerializer leaves the request ignored, with no launch or
                // notification.
                final Service service = JSONSerializer.toObject(remoteMessage.getData().get("service"), Service.class);

                if (service != null) {
                    Intent intent = new Intent(this, MainActivity.class);

                    // As in the background path below, "SERVICE_REQUEST" is an empty marker and
                    // the service goes under "SERVICE", where onResume reads it.
                    if (mainActivity == null) {
                        // A service context has no task of its own, so NEW_TASK is needed for
                        // startActivity, and CLEAR_TASK starts the activity fresh; the return then
                        // skips startLocationTimer.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("SERVICE_REQUEST", "").putExtra("SERVICE", service.toString());
                        startActivity(intent);
                        return;
                    } else {
                        if (mainActivity.isInBackground) {
                            // In the background the existing intent gets the extras and is
                            // relaunched directly, and no notification is posted for requests.
                            mainActivity.getIntent().putExtra("SERVICE_REQUEST", "");
                            mainActivity.getIntent().putExtra("SERVICE", service.toString());
                            startActivity(mainActivity.getIntent());
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.onServiceRequestedReceived(service);
                                }
                            });
                        }
                    }
                }
            } else if (type.equals("SERVICE_REMOVE")) {
                // parseInt throws on a missing or non-numeric id, which the outer catch absorbs,
                // so nothing is removed. When no activity is set, the removal is dropped without a
                // notification.
                final int id = Integer.parseInt(remoteMessage.getData().get("serviceId"));

                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.onServiceRemoveReceived(id);
                        }
                    });
                }
            } else if (type.equals("SERVICE_CANCEL")) {
                Service.CancellationReason r;

                try {
                    // valueOf fails on a null or unknown name, for example a missing "reason"
                    // entry, and falls back to DONT_NEED_ONE so the cancel still reaches the
                    // driver.
                    r = Service.CancellationReason.valueOf(remoteMessage.getData().get("reason"));
                } catch (Exception e) {
                    r = Service.CancellationReason.DONT_NEED_ONE;
                    e.printStackTrace();
                }

                final Service.CancellationReason reason = r;

                // Foreground dispatch returns before any notification; otherwise the notification
                // opens either the reused activity intent (background) or this fresh one (no
                // activity).
                Intent intent = new Intent(this, MainActivity.class);

                if (mainActivity != null) {
                    if (mainActivity.isInBackground) {
                        intent = mainActivity.getIntent();
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onServiceCancellationReceived(reason);
                            }
                        });

                        return;
                    }
                }

                intent.putExtra("SERVICE_CANCEL", "");
                intent.putExtra("REASON", reason.toString());
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so tapping the
                // notification delivers the extras a single time. Each event has its own request
                // code, and FLAG_UPDATE_CURRENT gives a repeated event its latest extras. FLAG_IMMUTABLE, which
                // Android 12 and later require, keeps the extras as they are set here.
                PendingIntent contentIntent = PendingIntent.getActivity(this, SERVICE_CANCEL, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                new PushNotification()
                        .setTitle("Cancelado")
                        .setMessage("Servicio cancelado por el cliente")
                        .build(this, SERVICE_CANCEL, contentIntent);
            } else if (type.equals("CHAT_MESSAGE")) {
                // A null chat message is ignored entirely.
                final ChatMessage chatMessage = JSONSerializer.toObject(remoteMessage.getData().get("chatMessage"), ChatMessage.class);

                if (chatMessage != null) {
                    Intent intent = new Intent(this, MainActivity.class);

                    if (mainActivity != null) {
                        if (mainActivity.isInBackground) {
                            intent = mainActivity.getIntent();
                            mainActivity.getIntent().putExtra("CHAT_MESSAGE", "");
                            mainActivity.getIntent().putExtra("MESSAGE", chatMessage.toString());
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.onChatMessageReceived(chatMessage, false);
                                }
                            });
                            // Returning here means a foreground chat message produces no
                            // notification and skips startLocationTimer.
                            return;
                        }
                    }

                    intent.putExtra("CHAT_MESSAGE", "");
                    intent.putExtra("MESSAGE", chatMessage.toString());
                    PendingIntent contentIntent = PendingIntent.getActivity(this, CHAT_MESSAGE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    new PushNotification()
                            .setTitle("DigiChat")
                            .setMessage("Tienes nuevos mensajes en el DigiChat")
                            .build(this, CHAT_MESSAGE, contentIntent);
                }
            }  else if (type.equals("ALERT")) {
                try {
                    final int alertId = Integer.parseInt(remoteMessage.getData().get("alertId"));

                    // Stored as a string under "ALERT" before any activity check, so the id
                    // persists even when only a plain launch follows.
                    Preferences.saveValue(this, "ALERT", alertId + "");

                    if (mainActivity != null) {
                        if (mainActivity.isInBackground) {
                            // Unlike the other background paths, this one adds NEW_TASK and
                            // relaunches directly instead of posting a notification.
                            mainActivity.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mainActivity.getIntent());
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.onAlertReceived(alertId);
                                }
                            });

                            return;
                        }
                    } else {
                        // With no activity this is a bare MainActivity launch in a new, cleared
                        // task, carrying no alert extra.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type.equals("SERVICE_FINISH")) {
                // cost defaults to 0 when "cost" is missing or not an integer; for example "12.5"
                // makes parseInt throw, leaving 0 for both the handler call and the extras.
                int c = 0;

                try {
                    c = Integer.parseInt(remoteMessage.getData().get("cost"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final int cost = c;

                Intent intent = new Intent(this, MainActivity.class);

                if (mainActivity != null) {
                    if (mainActivity.isInBackground) {
                        intent = mainActivity.getIntent();
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onServiceFinishReceived(cost);
                            }
                        });

                        return;
                    }
                }

                intent.putExtra("SERVICE_FINISH", "");
                // COST is stored as an int extra, while the other payloads travel as strings.
                intent.putExtra("COST", cost);
                PendingIntent contentIntent = PendingIntent.getActivity(this, SERVICE_FINISH, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                new PushNotification()
                        .setTitle("Finalización")
                        .setMessage("El cliente desea finalizar")
                        .build(this, SERVICE_FINISH, contentIntent);
            } else if (type.equals("SERVICE_COMPLETE")) {
                // Same cost parsing as SERVICE_FINISH, with 0 as the fallback for a missing or
                // non-integer value.
                int c = 0;

                try {
                    c = Integer.parseInt(remoteMessage.getData().get("cost"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final int cost = c;

                Intent intent = new Intent(this, MainActivity.class);

                if (mainActivity != null) {
                    if (mainActivity.isInBackground) {
                        intent = mainActivity.getIntent();
                        mainActivity.getIntent().putExtra("SERVICE_COMPLETE", "");
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onServiceCompleteReceived(cost);
                            }
                        });

                        return;
                    }
                }

                intent.putExtra("SERVICE_COMPLETE", "");
                intent.putExtra("COST", cost);
                PendingIntent contentIntent = PendingIntent.getActivity(this, SERVICE_COMPLETE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                new PushNotification()
                        .setTitle("Completado")
                        .setMessage("Servicio finalizado")
                        .build(this, SERVICE_COMPLETE, contentIntent);
            } else if (type.equals("SERVICE_CONTINUE")) {
                // Only the background path adds the SERVICE_CONTINUE marker; with no activity the
                // notification opens a MainActivity intent with no extras.
                Intent intent = new Intent(this, MainActivity.class);

                if (mainActivity != null) {
                    if (mainActivity.isInBackground) {
                        intent = mainActivity.getIntent();
                        mainActivity.getIntent().putExtra("SERVICE_CONTINUE", "");
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onServiceContinueReceived();
                            }
                        });

                        return;
                    }
                }

                PendingIntent contentIntent = PendingIntent.getActivity(this, SERVICE_CONTINUE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                new PushNotification()
                        .setTitle("No cancelado")
                        .setMessage("Continuando en servicio")
                        .build(this, SERVICE_CONTINUE, contentIntent);
            } else if (type.equals("SERVICE_DESTINATION_CHANGED")) {
                // Same three paths as SERVICE_CONTINUE; the marker extra is added only to the
                // reused background intent.
                Intent intent = new Intent(this, MainActivity.class);

                if (mainActivity != null) {
                    if (mainActivity.isInBackground) {
                        intent = mainActivity.getIntent();
                        mainActivity.getIntent().putExtra("SERVICE_DESTINATION_CHANGED", "");
                    } else {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.onServiceDestinationChangedReceived();
                            }
                        });

                        return;
                    }
                }

                PendingIntent contentIntent = PendingIntent.getActivity(this, SERVICE_DESTINATION_CHANGED, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                new PushNotification()
                        .setTitle("Cambio de destino")
                        .setMessage("El cliente cambió su destino")
                        .build(this, SERVICE_DESTINATION_CHANGED, contentIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only by branches that do not return: foreground dispatches and the no-activity
        // SERVICE_REQUEST launch return inside the try and skip this call.
        startLocationTimer(this);
    }

    /**
     * Starts at most one repeating upload. It needs a saved taxi in preferences, so calling it
     * before login or after logout does nothing, and so does calling it while a timer already
     * exists.
     */
    public static void startLocationTimer(final Context context) {
        Taxi taxi = Preferences.getObject(context, Taxi.class, "taxi");

        if (locationTimer == null && taxi != null) {
            locationTimer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own background thread; a shared Location is
                    // created there once and reused by later ticks.
                    if (MainActivity.location == null) {
                        MainActivity.location = new Location(context);
                    }

                    System.out.println("sendlocation timerlocation");

                    // The upload is posted to the main looper, so rereading the taxi and calling
                    // sendLocation both happen on the UI thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Reread on every tick, so a status saved elsewhere reaches the next
                            // upload.
                            Taxi taxi = Preferences.getObject(context, Taxi.class, "taxi");

                            // The taxi may have been cleared by a logout while the timer keeps running
                            if (taxi == null) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject();

                            jsonObject.put("status", taxi.getStatus());

                            // serviceId is added only while the taxi is on a service or inquiry;
                            // for example, status ON_SERVICE with a saved serviceId of "42" sends
                            // status plus serviceId "42", and any other status sends status alone.
                            if (Taxi.Status.ON_SERVICE.equals(taxi.getStatus()) || Taxi.Status.ON_INQUIRY.equals(taxi.getStatus())) {
                                jsonObject.put("serviceId", Preferences.getValue(context, "serviceId"));
                            }

                            MainActivity.location.sendLocation(taxi.getId(), Location.LocationType.TAXI, jsonObject);
                        }
                    });
                }
            };

            // Delay 0 runs the first upload at once, then every 5000 ms, about twelve per minute,
            // while the timer lives.
            locationTimer.schedule(timerTask, 0, 5000);
        }
    }

    /**
     * Cancelling discards pending runs, and nulling the field lets the next startLocationTimer
     * call schedule a new timer.
     */
    public static void stopLocationTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }
}
