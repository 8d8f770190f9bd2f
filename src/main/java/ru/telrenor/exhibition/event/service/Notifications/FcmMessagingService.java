package ru.telrenor.exhibition.event.service.Notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the FCM pushes and hands each one to NotificationsService, which then fetches the
 * pending updates from the server.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            NotificationsService.messageArrived(this, message);
        } catch (Exception ex) {
            Log.e("SBE/FcmMessaging", ex.getMessage(), ex);
        }
    }
}
