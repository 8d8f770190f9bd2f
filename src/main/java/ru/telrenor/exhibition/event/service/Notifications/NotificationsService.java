/*
 * Fetches pending push messages from the server and turns them into data refreshes and user
 * notifications. On creation the service takes any launch data left in EventApplication.
 * messageArrived wraps an FCM payload into a local broadcast, and that broadcast's receiver only
 * queues updateTask on a single-thread executor, so fetches run one after another off the main
 * thread. handleUpdatesResponse skips already seen push_ids through the static processedPushes
 * set. It stores each batch and, per alert type, refreshes options, polls, chats, user info or
 * news before sendNotifications broadcasts to the current screen, posts a system notification, or
 * both. Launch data is consumed either by a matching push or, at the end of a batch, by followUrl.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.service.ApiHttpClient;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.ui.base.ForegroundCheckInterface;
import ru.telrenor.exhibition.event.ui.landing.LandingActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.mea.gpr2017.R;

@SuppressLint("UseValueOf")
public class NotificationsService extends Service {
    /**
     * Action and category the receiver registered in onCreate filters on; messageArrived sets
     * both.
     */
    public static final String FCM_ACTION = "ru.telrenor.mea.fcm.gpr2017";
    public static final String FCM_CATEGORY = "ru.telrenor.mea.fcm.message.gpr2017";
    private String mLoginToken;
    private String mDeviceToken;
    private ApiHttpClient mApiClient;
    private ApiService mApiService;
    private ExecutorService mExecutor;
    BroadcastReceiver mReceiver;
    /**
     * Static, so push ids seen by an earlier service instance in the same process are still
     * skipped.
     */
    static HashSet<Long> processedPushes = new HashSet<Long>();

    private String launchData = null;

    private static int sLastMessageId;

    /**
     * Keeps the low 31 bits of the clock, which gives a non-negative int. For example, 2^32 + 1 ms
     * becomes 1. Values repeat about every 24.9 days. Each id is at least 3 above the previous one,
     * so calls in the same or adjacent milliseconds get ids whose +1 and +2 request codes differ.
     */
    public static synchronized int generateMessageId() {
        long currentTimeMs = System.currentTimeMillis();
        long maxIntToLong = Integer.MAX_VALUE;
        // The outer mask keeps the +3 step in range: if sLastMessageId is Integer.MAX_VALUE - 1
        // and the clock bits are smaller, the max is 2^31 + 1, which masks to 1.
        sLastMessageId = (int) (Math.max(currentTimeMs & maxIntToLong, sLastMessageId + 3L) & maxIntToLong);
        return sLastMessageId;
    }


    /**
     * Posts a system notification whose tap and dismiss actions are broadcasts built by
     * createIntent. The tap intent carries all extras and START_ACTIVITY true; the dismiss intent
     * carries only the message id and START_ACTIVITY false.
     */
    public static void sendNotification(Context ctx, int messageId,
                                        final Bundle extras) {

        String message = extras.getString("title", "");
        AlertType alertType = getAlertType(extras);
        // Silent pushes get no notification unless they are chat_message pushes.
        if (!"silent".equals(extras.getString("mode", "")) || AlertType.chat_message.equals(alertType)) {
            if (message != null) {
                Intent notificationIntent = createIntent(ctx, messageId, true,
                        MessageBroadcastReceiver.BROADCAST_TYPE_NOTIFICATION, extras);
                Intent deleteIntent = createIntent(ctx, messageId, false,
                        MessageBroadcastReceiver.BROADCAST_TYPE_NOTIFICATION, null);
                PendingIntent contentIntent = PendingIntent.getBroadcast(ctx,
                        messageId + 1, notificationIntent, 0);
                PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(ctx,
                        messageId + 2, deleteIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        ctx).setSmallIcon(R.drawable.ic_tray_notification)
                        .setContentTitle(ctx.getString(R.string.message_conference))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message).setContentIntent(contentIntent)
                        .setDeleteIntent(pendingDeleteIntent);
                Notification n= mBuilder.build();
                // Auto-cancel removes the notification once it is tapped.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager mNotificationManager = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // messageId doubles as the notification id, so a later post with the same id
                // replaces this one.
                mNotificationManager.notify(messageId, n);
            }
        }
    }

    /**
     * Boxed parameters let callers pass null to leave an extra out; data is copied last, so any
     * same-named keys in it override the values set above.
     */
    private static Intent createIntent(Context ctx, Integer messageId,
                                       Boolean startActivity, String broadcastType, Bundle data) {
        Intent notificationIntent = new Intent(ctx,
                ru.telrenor.mea.gpr2017.service.MessageBroadcastReceiver.class);
        notificationIntent.setAction("NotificationReceiverIntent");
        if (messageId != null) {
            notificationIntent.putExtra(MessageBroadcastReceiver.MESSAGE_ID,
                    messageId);
        }
        if (startActivity != null) {
            notificationIntent.putExtra(
                    MessageBroadcastReceiver.START_ACTIVITY, startActivity);
        }
        if (broadcastType != null) {
            notificationIntent.putExtra(
                    MessageBroadcastReceiver.BROADCAST_TYPE, broadcastType);
        }
        if (data != null) {
            notificationIntent.putExtras(data);
        }
        return notificationIntent;
    }

    /*
    P R E D E F I N E D   A L E R T S   T Y P E S
     */
    public enum AlertType {
        report_changed, question_available, content_available, chat_new, chat_added, chat_message, options, poll_available, poll_disabled, announce, help_available, chat_available, news_available, vote_allowed, report_question, unrecognized
    }

    /**
     * valueOf throws for a missing or unknown alert_type; that is caught and reported as
     * unrecognized.
     */
    public static AlertType getAlertType(Bundle data) {
        AlertType ret = AlertType.unrecognized;
        try {
            ret = AlertType.valueOf(data.getString("alert_type"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(ret);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(ArgumentNames.TAG, "Service creating");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing preferences fall back to empty tokens; the login token is read only here and
        // fixed into both API clients.
        mLoginToken = sharedPref.getString("login_token", "");
        mDeviceToken = sharedPref.getString("PREF_UNIQUE_ID", "");

        mApiClient = new ApiHttpClient(mLoginToken);
        mApiService = new ApiService(getApplicationContext(), mLoginToken);

        // One thread runs every updateTask, so batches from startup and from repeated broadcasts
        // are handled one after another.
        mExecutor = Executors.newSingleThreadExecutor();

        if (EventApplication.getInstance().notificationsData != null) {
            try {
                Log.d("SBE/Launch","Data:"+EventApplication.getInstance().notificationsData);
                // Launch data is moved out of the application so only this instance consumes it,
                // and a fetch is queued at once so the launching push can be matched.
                launchData = EventApplication.getInstance().notificationsData;
                EventApplication.getInstance().notificationsData = null;
                mExecutor.submit(updateTask);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        //create an IntentFilter instance.
        final IntentFilter mBroadcastFilter = new IntentFilter();

        //add the same action to the filter.
        mBroadcastFilter.addCategory(FCM_CATEGORY);
        mBroadcastFilter.addAction(FCM_ACTION);

        //Define a receiver that will handle broadcast intents that its registered for.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast is only a trigger: its data extra is not read, and the full update
                // list is fetched again.
                mExecutor.submit(updateTask);
            }
        };

        //register the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mBroadcastFilter);

    }

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread, so the network call and all handling below stay off the
            // main thread.
            ApiHttpClient.ApiResponse response = mApiClient.getRequest("updates?device_token=" + mDeviceToken);
            handleUpdatesResponse(response);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(ArgumentNames.TAG, "Service destroying");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // shutdown refuses new tasks but lets an already queued fetch finish.
        mExecutor.shutdown();
    }

    void handleUpdatesResponse(ApiHttpClient.ApiResponse response) {
        JSONArray pushes = response.data.optJSONArray("data");
        if (response.isSuccess) {
            if (pushes.length() > 0) {

                // onlyChats ends true only if every push has a data object whose alert_type starts
                // with chat_. For [chat_message, news_available] it becomes false and programs are
                // refreshed; a batch of only chat pushes skips that request.
                boolean onlyChats = true;
                for (int i = 0; i < pushes.length(); i++) {
                    JSONObject pushData = pushes.optJSONObject(i).optJSONObject("data");
                    onlyChats = pushData != null && pushData.optString("alert_type").startsWith("chat_") && onlyChats;
                }
                if (!onlyChats || pushes.length() == 0) {
                    requestMyPrograms();
                }
            } else {
                // An empty list also refreshes programs.
                requestMyPrograms();
            }

            if (response.isSuccess && pushes.length() > 0) {
                DbHelper.storeNotificationsAsMessages(getApplicationContext(), pushes);
                // Shared for one batch: each refresh (options, polls, user info, each chat) runs
                // once, and later pushes of the same kind only notify.
                HashSet<String> requests = new HashSet<String>();
                for (int i = 0; i < pushes.length(); i++) {
                    Bundle extras = new Bundle();
                    JSONObject payload = pushes.optJSONObject(i).optJSONObject("data");
                    // Every data field is copied as a string; a push without a data object yields
                    // an empty iterator.
                    Iterator<String> keys = payload == null ? new JSONObject().keys() : payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        extras.putString(key, payload.optString(key));
                    }
                    String mode = pushes.optJSONObject(i).optString("mode");
                    extras.putString("mode", mode);
                    extras.putString("maintitle", pushes.optJSONObject(i).optString("title"));
                    long push_id = pushes.optJSONObject(i).optLong("push_id");
                    // Pushes whose push_id was already seen, in this batch or an earlier one, are
                    // skipped; a missing push_id reads as 0, so all such pushes share that id.
                    if (! processedPushes.contains(push_id)) {
                        processedPushes.add(push_id);
                        extras.putLong("push_id", push_id);

                        JSONObject pushData = pushes.optJSONObject(i).optJSONObject("data");

                        // Replaces the string id copied above with a long. For data id "42",
                        // extras then hold 42L, which requestChats turns back into 42 through
                        // toString.
                        if(pushData != null)
                            extras.putLong("id", pushData.optLong("id"));
                        else
                            extras.putLong("id", 0);
                        int messageId = generateMessageId();
                        AlertType alertType = getAlertType(extras);
                        // The message is queued in MessageHolder under the new id before any
                        // refresh, whether or not a notification follows.
                        MessageHolder.getInstance().offerMessage(messageId, extras);
                        JSONObject singleChat = pushData == null ? null : pushData.optJSONObject("object");

                        Log.d("SBE/Notifications", "AlertType:" + alertType + ":" + AlertType.chat_message.equals(alertType) + ":" + singleChat);
                        // A chat_message with an embedded object is applied locally without a
                        // network call. Only when that chat is unknown does it fall back to
                        // performRequest, which creates and fetches the chat.
                        if(!AlertType.chat_message.equals(alertType) || singleChat == null || !handleSingleChatMessage(messageId, mode, extras, singleChat)) {
                            performRequest(alertType, messageId, mode, extras, requests);
                        }
                    }
                }
            }
        }
        if(launchData != null) {
            followUrl();
        }
    }

    private void performRequest(AlertType alertType, int messageId, String mode, Bundle extras, HashSet<String> requests) {
        // help_available, chat_available and unrecognized match no case, so such pushes are stored
        // and queued but get no notification.
        switch (alertType) {
            case report_changed:
            case report_question:
                sendNotifications(messageId, mode, extras);
                break;
            case question_available:
            case content_available:
            case options:
            case poll_disabled:
            case vote_allowed:
                // These five types share one options fetch per batch. With two content_available
                // pushes, the first fetches options and the second notifies right away.
                if (!requests.contains("options")) {
                    requestOptions(messageId, mode, extras);
                    requests.add("options");
                } else {
                    sendNotifications(messageId, mode, extras);
                }
                break;
            case poll_available:
                if (!requests.contains("polls")) {
                    requestPolls(messageId, mode, extras);
                    requests.add("polls");
                } else {
                    sendNotifications(messageId, mode, extras);
                }
                break;
            case chat_new:
            case chat_added:
            case chat_message:
                requestChats(messageId, mode, extras, requests);
                break;
            case announce:
                if (!requests.contains("userinfo")) {
                    requestUserInfo(messageId, mode, extras);
                    requests.add("userinfo");
                } else {
                    // For a repeated announce, the user info from the first fetch is reused and
                    // its announces are stored again.
                    DbHelper.storeMessages(getApplicationContext(), EventApplication.getInstance().getUserInfo().announces);
                    sendNotifications(messageId, mode, extras);
                }
                break;
            case news_available:
                handleNews(messageId, mode, extras);
                break;

        }
    }

    /**
     * Replaces the programs on the cached event info and rebuilds its derived lists; any exception
     * is only logged.
     */
    private void requestMyPrograms() {
        try {
            ApiHttpClient.ApiResponse response = mApiClient.getRequest("programs");
            if (response.isSuccess) {
                ConferenceInfo conferenceInfo = EventApplication.getInstance().getEventInfo();
                conferenceInfo.setPrograms(response.data.optJSONArray("data"));
                mApiService.createViewableLists(conferenceInfo);
            }
        } catch (Exception ex) {
            Log.e("SBE/NotificationServier", ex.getMessage(), ex);
        }
    }

    /**
     * The raw info string becomes a News item on the cached event info; the notification is sent
     * even if this fails.
     */
    private void handleNews(int messageId, String mode, Bundle extras) {
        try {
            ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
            News news = new News(extras.getString("info"));
            eventInfo.news.add(news);
        } catch (Exception ex) {
            Log.e("SBE/handleNewPush", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
    }

    private void requestOptions(int messageId, String mode, Bundle extras) {
        try {
            ApiHttpClient.ApiResponse response = mApiClient.getRequest("options");
            if (response.isSuccess && (response.data.optJSONObject("data") instanceof JSONObject)) {
                EventApplication.getInstance().getEventInfo().setOptions(response.data.optJSONObject("data"));
            }
        } catch (Exception ex) {
            Log.e("SBE/handleNewPush/requestOptions", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
    }

    /**
     * Refreshes options before polls; the notification follows whether or not either request
     * succeeds.
     */
    private void requestPolls(int messageId, String mode, Bundle extras) {
        try {
            ApiHttpClient.ApiResponse response = mApiClient.getRequest("options");
            if (response.isSuccess && (response.data.optJSONObject("data") instanceof JSONObject)) {
                EventApplication.getInstance().getEventInfo().setOptions(response.data.optJSONObject("data"));
            }
            response = mApiClient.getRequest("polls");
            if (response.isSuccess) {
                EventApplication.getInstance().getEventInfo().setPolls(response.data.optJSONArray("data"));
            }
        } catch (Exception ex) {
            Log.e("SBE/handleNewPush/requestPolls", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
    }

    /**
     * An unknown chat id is added to the user's chats before fetching, so the entry exists even if
     * the fetch fails. The key chat/id keeps it to one fetch per chat per batch, while readChat
     * and the notification run for every push.
     */
    private void requestChats(int messageId, String mode, Bundle extras, HashSet<String> requests) {
        try {
            int id = 0;
            {
                Object oid = extras.get("id");
                if (oid != null) {
                    // A non-numeric id throws here, which skips the chat work but still sends the
                    // notification.
                    id = Integer.valueOf(oid.toString());
                }
            }
            ChatInfo chat = EventApplication.getInstance().getUserInfo().findChatById(id);
            if (chat == null) {
                chat = new ChatInfo();
                chat.id = id;
                EventApplication.getInstance().getUserInfo().chats.add(chat);
            }
            if (!requests.contains("chat/" + id)) {
                ApiHttpClient.ApiResponse response = mApiClient.getRequest("chats/" + id);
                if (response.isSuccess && (response.data.opt("data") instanceof JSONObject)) {
                    chat.setData(response.data.optJSONObject("data"));
                    chat.is_deleted = false;
                }
                requests.add("chat/" + id);
            }
            DbHelper.readChat(getApplicationContext(), chat);
        } catch (Exception ex) {
            Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
    }

    /**
     * Returns false only for an unknown chat, letting the caller fetch it; after an exception it
     * still notifies and returns true.
     */
    private boolean handleSingleChatMessage(int messageId, String mode, Bundle extras, JSONObject chatinfo) {
        try {
            int id = 0;
            {
                Object oid = extras.get("id");
                if (oid != null) {
                    id = Integer.valueOf(oid.toString());
                }
            }
            ChatInfo chat = EventApplication.getInstance().getUserInfo().findChatById(id);

            if (chat == null) {
                return(false);
            }

            chat.setData(chatinfo, true);

            chat.is_deleted = false;
            DbHelper.readChat(getApplicationContext(), chat);
        } catch (Exception ex) {
            Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
        return(true);
    }

    private void requestUserInfo(int messageId, String mode, Bundle extras) {
        try {
            // On success, user info is updated and the event info is told about new messages;
            // announces are stored even when the request fails.
            ApiHttpClient.ApiResponse response = mApiClient.getRequest("userinfo");
            if (response.isSuccess) {
                JSONObject data = response.data.optJSONObject("data");
                EventApplication.getInstance().getUserInfo().updateFromJson(data);
                EventApplication.getInstance().getEventInfo().notifyNewMessages();
            }
            DbHelper.storeMessages(getApplicationContext(), EventApplication.getInstance().getUserInfo().announces);
        } catch (Exception ex) {
            Log.e("SBE/NotificationService/requestChats", ex.getMessage(), ex);
        }
        sendNotifications(messageId, mode, extras);
    }

    /**
     * Sends a global broadcast whose BROADCAST_TYPE_ACTIVITY type marks it as not coming from a
     * notification tap, with START_ACTIVITY true.
     */
    public static void sendBroadcast(Context ctx, int messageId, final Bundle extras) {
        Intent notificationIntent = createIntent(ctx, messageId, true,
                MessageBroadcastReceiver.BROADCAST_TYPE_ACTIVITY, extras);
        ctx.sendBroadcast(notificationIntent);
    }

    public void sendNotifications(int messageId, String mode, Bundle extras) {
        try {
            // Mode service refreshes data only and never notifies.
            if (!mode.equals("service")) {
                final Activity currentActivity = EventApplication.getInstance().getCurrentActivity();
                Log.d("SBE/BroadCast/Notice", "Act:" + currentActivity + ":" + ((currentActivity instanceof LandingActivity || currentActivity instanceof SlidingMenuActivity)));
                Log.d("SBE/BroadCast/Params", "Params:" + extras);
                Log.d("SBE/BroadCast/Params", "Launch:" + launchData);
                if (launchData != null) {
                    try {
                        JSONObject launchObject = new JSONObject(launchData);
                        String doLaunch = launchObject.optString("launch_notification", "no");
                        String launch_id = launchObject.optString("id");
                        String launch_alert_type = launchObject.optString("alert_type");
                        String params_id = String.valueOf(extras.get("id"));
                        String params_alert_type = String.valueOf(extras.get("alert_type"));
                        // A push matches the launch data only if id and alert_type are equal and
                        // launch_notification is yes. It then gets launch_notification yes, and
                        // launchData is cleared so followUrl is skipped. String.valueOf turns a
                        // missing extra into the text null, which an empty optString never equals.
                        if (eql(launch_id, params_id) && eql(launch_alert_type, params_alert_type) && eql("yes", doLaunch)) {
                            launchData = null;
                            extras.putString("launch_notification", "yes");
                        }
                    } catch (Exception ex) {
                        Log.e("SBE/BroadCast/Error", "Err:" + ex.getMessage(), ex);
                    }
                }
                // When the landing or sliding menu screen is current, it gets a broadcast, plus a
                // system notification only if it is not in the foreground. Any other activity, or
                // none, gets only the system notification.
                if (currentActivity instanceof LandingActivity || currentActivity instanceof SlidingMenuActivity) {
                    sendBroadcast(this, messageId, extras);
                    if (currentActivity instanceof LandingActivity) {
                        ((LandingActivity) currentActivity).refreshMenuItems();
                    }
                    if (!((ForegroundCheckInterface) currentActivity).isForeground()) {
                        sendNotification(this, messageId, extras);
                    }
                } else {
                    sendNotification(this, messageId, extras);
                }
            }
        } catch (Exception ex) {
            Log.e("SBE/sendNotifications", ex.getMessage(), ex);
        }
    }

    boolean eql(String left, String right) {
        // Null-safe equality: false if either side is null.
        return(left != null && right != null && left.equals(right));
    }

    public static void messageArrived(Service source, RemoteMessage message) throws Exception {
        Intent intent = new Intent();
        intent.setAction(FCM_ACTION);
        intent.addCategory(FCM_CATEGORY);
        // putOpt skips null values, so fields absent from the FCM data are left out of the wrapper
        // rather than stored as null.
        JSONObject payload = new JSONObject(message.getData());
        JSONObject wrapped = new JSONObject();
        wrapped.putOpt("data", payload);
        wrapped.putOpt("url", payload.opt("url"));
        wrapped.putOpt("title", payload.opt("title"));
        wrapped.putOpt("mode", payload.opt("mode"));
        wrapped.putOpt("priority", payload.opt("priority"));
        wrapped.putOpt("id", payload.opt("id"));
        String data = wrapped.toString();
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(source).sendBroadcast(intent);

    }

    void followUrl() {
        final Activity currentActivity = EventApplication.getInstance().getCurrentActivity();
        try {
            // Runs only when no push in the batch consumed launchData. The data is cleared before
            // dispatch so the url is followed at most once, and nothing happens if neither known
            // screen is current.
            String data = new JSONObject(launchData).optString("url");
            launchData = null;
            if(currentActivity instanceof SlidingMenuActivity) {
                ((SlidingMenuActivity) currentActivity).handleNotificationUrl(data);
            }
            if(currentActivity instanceof LandingActivity) {
                ((LandingActivity) currentActivity).handleNotificationUrl(data);
            }
        } catch (Exception ex) {
            Log.e("SBE/followUrl", "Error:"+ex.getMessage(), ex);
        }
    }

}
