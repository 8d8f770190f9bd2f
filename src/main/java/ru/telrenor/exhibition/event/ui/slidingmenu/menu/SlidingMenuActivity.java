/*
 * Hosts the event app's main screen, a sliding side menu behind a stack of content fragments.
 * onCreate reads intent extras to pick a start section and, optionally, a specific report, poll or
 * chat to push on top of it. It then builds the ApiService, theme, menu and top-bar buttons. Push
 * data arrives through showPopup and updateMenu: each first offers the bundle to registered
 * ServerNotificationsHandler objects, and only when none claims it falls back to a popup or
 * navigation. Popups and notification URLs look up the item in the event or user data and push the
 * matching detail fragment with putContentOnTop. While alive, the activity is subscribed to event
 * message updates, and it calls ExitFragment.doRestart when required event data is missing.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.service.ApiService;
import ru.telrenor.exhibition.event.service.Notifications.MessageHolder;
import ru.telrenor.exhibition.event.ui.base.BaseSlidingFragmentActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.StartFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatMessagesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackDetailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsDatailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.MessageDetailFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramListAdapter;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.PollFormFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.LandingActivity;

public class SlidingMenuActivity extends BaseSlidingFragmentActivity implements ConferenceInfo.MessageUpdatesListener {

    /**
     * Returns the ApiService created in initUI, so it is null until onCreate has reached initUI;
     * fragments created during initMenu can already use it.
     */
    public ApiService getApiService() {
        return mApiService;
    }

    /**
     * Called by ConferenceInfo once subscribing(true) has registered this activity; its only
     * effect is the blocking connection-error dialog when user info is missing.
     */
    @Override
    public void newMessagesArrived() {
        renderRequiredInfo();
    }

    /**
     * The behind-view menu created in initMenu; notifyDatasetChanged forwards to it and does
     * nothing while it is still null.
     */
    SlidingmenuMenuFragment mMenuFragment;

    private ProgressDialog mProgressDialog;

    private ApiService mApiService;

    private NetworkChangeReceiver networkChangeReceiver;

    /**
     * Static, so keys of popups already shown survive across instances of this activity for the
     * life of the process; keys have the form "M-<msg_id>:<fail_id>".
     */
    static HashSet<String> mAlreadySeenPopups = new HashSet<>();

    private IntentFilter gcmFilter, netFilter;

    /**
     * Milliseconds that startPending keeps mPending set before its background thread clears it.
     */
    private final long PENDING_TIME = 500;

    /**
     * The Items entry chosen from the start_fragment extra; the class returned by its getValue()
     * is instantiated as the bottom content fragment.
     */
    private Items mStartFragment;
    boolean slidingActivityStarted = false;
    private AtomicBoolean mPending = new AtomicBoolean(false);

    /**
     * Set together with mArgs in onCreate; initMenu uses this class only when mArgs is non-null,
     * and both are null when no specific fragment was requested.
     */
    private Class mStartFragmentClass = null;
    private Bundle mArgs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; a missing start_fragment falls back to the ordinal of
        // item_program, and the ordinal is used directly as an index into Items.values().
        int item_ordinal = getIntent().getExtras().getInt("start_fragment", Items.item_program.ordinal());
        Log.d("SBE/Slide/onCreate", "Intent:" + getIntent().toUri(0));
        mStartFragment = Items.values()[item_ordinal];
        // start_specific_fragment picks a second fragment pushed above the start one; a missing id
        // extra becomes 0. For example "Poll" with poll_id 7 yields PollFormFragment with poll_id
        // 7.
        if ("Report".equals(getIntent().getExtras().getString("start_specific_fragment", "none"))) {
            mStartFragmentClass = ReportTabFragment.class;
            mArgs = new Bundle();
            mArgs.putInt("report_id", getIntent().getExtras().getInt("report_id", 0));
        } else if ("Poll".equals(getIntent().getExtras().getString("start_specific_fragment", "none"))) {
            mStartFragmentClass = PollFormFragment.class;
            mArgs = new Bundle();
            mArgs.putInt("poll_id", getIntent().getExtras().getInt("poll_id", 0));
        } else if ("Chat".equals(getIntent().getExtras().getString("start_specific_fragment", "none"))) {
            mStartFragmentClass = ChatMessagesFragment.class;
            mArgs = new Bundle();
            mArgs.putInt("chat_id", getIntent().getExtras().getInt("chat_id", 0));
            Log.d("SBE/NextArgs", mArgs.toString());
        } else {
            mStartFragmentClass = null;
            mArgs = null;
        }
        // The container layout is set first because initUI looks up views in it and initMenu
        // replaces fragments into content_frame and menu_frame.
        setContentView(R.layout.slidingmenu_menu_container);
        // When the container already holds menu_frame, the behind view is just a placeholder View;
        // otherwise the separate menu frame layout is inflated to supply menu_frame.
        setBehindContentView(findViewById(R.id.menu_frame) == null
                ? getLayoutInflater().inflate(R.layout.slidingmenu_menu_frame, null)
                : new View(this));
        // Runs after both content and behind views exist, so the fragment transactions in initMenu
        // have their target frames.
        initUI(savedInstanceState);
        // A "ByUrl" start is handled after initUI, so the fragment opened from the URL lands above
        // the start fragment already on the stack.
        if ("ByUrl".equals(getIntent().getExtras().getString("start_specific_fragment", "none"))) {
            handleNotificationUrl(getIntent().getExtras().getString("url"));
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pending notifications are handled after creation has finished, so a popup's jump can
        // push fragments onto the prepared content stack.
        handleNotification();
    }

    /**
     * Takes at most one pending message per call from MessageHolder, cancels its system
     * notification using the message id, and shows a popup only when its mode is "popup".
     */
    private void handleNotification() {
        Map.Entry<Integer,Bundle> entry = MessageHolder.getInstance().pollMessage();
        if (entry != null) {
            int messageId = entry.getKey();
            Bundle message = entry.getValue();
            String mode = message.getString("mode");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(messageId);
            if (mode.equals("popup")) {
                showPopup(message);
            }
        }
    }

    /**
     * Calls ExitFragment.doRestart when the event info or its current programs are missing, and
     * returns true in every case, so the early returns in onStart and onResume are not taken.
     */
    boolean checkDataAvailable() {
        if (EventApplication.getInstance().getEventInfo() == null
                || EventApplication.getInstance().getEventInfo().programsCurrent == null) {
            ExitFragment.doRestart(getApplicationContext());
        }
        return true;
    }

    @Override
    public void onStart() {
        // An exception thrown by the base onStart is logged and swallowed so the data check below
        // still runs.
        try {
            super.onStart();
        } catch (Exception ex) {
            Log.e("SBE/Main", "Crash", ex);
        }
        if (!checkDataAvailable()) {
            return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Together with onResume, keeps slidingActivityStarted true only while the activity is
        // between onResume and onPause.
        slidingActivityStarted = false;
    }

    @Override
    public void onRestart() {
        // Checks both event and user info before the base restart; either one missing triggers
        // ExitFragment.doRestart.
        if (EventApplication.getInstance().getEventInfo() == null
                || EventApplication.getInstance().getUserInfo() == null) {
            ExitFragment.doRestart(this);
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        try {
            // As in onStart, a failing base onResume is logged, and the activity is still marked
            // started below.
            super.onResume();
        } catch (Exception ex) {
            Log.e("SBE/Main", "Crash", ex);
        }
        if (!checkDataAvailable()) {
            return;
        }
        slidingActivityStarted = true;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing comes before the base teardown so ConferenceInfo stops calling
        // newMessagesArrived on this activity; it does nothing if event info is already gone.
        subscribing(false);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // If event data has been lost, the app is restarted; the normal stop runs either way.
        if (EventApplication.getInstance().getEventInfo() == null) {
            ExitFragment.doRestart(this);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while lockMenu is in effect. Otherwise the order is: hide an open top
        // context menu and reset its button icon, else step back in the content stack, else open
        // or close the sliding menu.
        if (this.mIsLocked) return;
        ViewGroup context_items = (ViewGroup) findViewById(R.id.top_context_menu_container);
        if (context_items.getVisibility() == View.VISIBLE) {
            context_items.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.top_context_menu_button)).setImageResource(R.drawable.ic_menu_more);
        } else {
            if (!isBackStackEmpty()) {
                makeContentStepBack();
            } else {
                toggle();
            }
        }
    }

    /**
     * Sets mPending, shows the press-back-twice toast, and clears the flag from a background
     * thread after PENDING_TIME milliseconds; an interrupt leaves the flag set.
     */
    private void startPending() {
        mPending.set(true);
        Toast.makeText(this, getResources().getString(R.string.press_back_twice), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(PENDING_TIME);
                    mPending.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /* init methods  */
    private void initUI(Bundle savedInstanceState) {
        // The login token comes from default shared preferences and is an empty string if none was
        // ever stored.
        String loginToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("login_token", "");
        // Created before the menu and start fragments so they can reach it through getApiService
        // during their setup.
        mApiService = new ApiService(getApplicationContext(), loginToken);
        // init theme
        initTheme();
        // init menu
        initMenu(savedInstanceState);
        // init top panel of content
        initContentTopMenuButton();
    }

    /**
     * Theme and message-update subscription depend on event info; without it neither happens, and
     * the matching subscribing(false) in onDestroy is then also a no-op.
     */
    private void initTheme() {
        final ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
        if (eventInfo != null) {
            setTheme(eventInfo.getThemeId());
            subscribing(true);
        }
    }

    private void initMenu(Bundle savedInstanceState) {
        // set the touchMode to TOUCHMODE_MARGIN to display the sliding menu
        getSlidingMenu().setSlidingEnabled(true);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        Fragment fragment;
        // A non-empty back stack, kept by the base class, means the current fragment is reattached
        // to content_frame instead of building a new start fragment.
        if (!isBackStackEmpty()) {
            fragment = getCurrentFragment();
            mFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        } else { // create fragment from class
            try {
                // The start fragment class needs a public no-argument constructor; any reflection
                // failure is printed and StartFragment is used instead.
                Constructor<?> ctor = mStartFragment.getValue().getConstructor();
                fragment = (Fragment) ctor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                fragment = new StartFragment();
            }
            putContentOnTop(fragment);
            try {
                // The specific fragment from onCreate is pushed above the start fragment. If
                // building it fails, the failure is printed and fragment still refers to the start
                // fragment.
                if (mArgs != null) {
                    Constructor<?> ctor = mStartFragmentClass.getConstructor();
                    fragment = (Fragment) ctor.newInstance();
                    fragment.setArguments(mArgs);
                    putContentOnTop(fragment);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // set the Behind View
        mMenuFragment = new SlidingmenuMenuFragment();
        // The menu fragment is recreated and replaced into menu_frame on every creation, including
        // when the content stack was restored.
        mFragmentManager.beginTransaction().replace(R.id.menu_frame, mMenuFragment).commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        Configuration config = getResources().getConfiguration();
        // Screen size bucket from the configuration: small and normal screens size the menu by an
        // offset leaving part of the content visible, large and extra-large use a fixed menu
        // width, and an undefined size sets neither.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_SMALL
                || size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        if (size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width);
        }
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // A scroll scale of 0.25 makes the behind view move at a quarter of the content's speed
        // while sliding, and the content fades by a quarter when the menu is open.
        sm.setBehindScrollScale(0.25f);
        sm.setFadeDegree(0.25f);

        // Passes the topmost fragment: the specific one when it was created, otherwise the start
        // or restored fragment.
        setContentTop(fragment, false);
    }

    /**
     * Lets fragments and popup handling refresh the menu's counters or lists; safe to call before
     * initMenu since a null menu is skipped.
     */
    public void notifyDatasetChanged() {
        if (mMenuFragment != null) {
            mMenuFragment.notifyDataSetChanged();
        }
    }

    /**
     * Both top-bar buttons step back through the content stack and ignore clicks while the menu is
     * locked; they differ only when the stack is empty.
     */
    private void initContentTopMenuButton() {
        View buttonContentTopMenu = findViewById(R.id.buttonContentTopMenu);
        buttonContentTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsLocked) return;
                if (!isBackStackEmpty()) {
                    // With an empty stack, the menu button opens or closes the sliding menu.
                    makeContentStepBack();
                } else {
                    toggle();
                }
            }
        });

        View buttonContentTopMenuBack = findViewById(R.id.buttonContentTopMenuBack);
        buttonContentTopMenuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsLocked) return;
                if (!isBackStackEmpty()) {
                    makeContentStepBack();
                } else {
                    // exit to start screen
                    startActivity(new Intent(SlidingMenuActivity.this, LandingActivity.class));
                    // finish after starting LandingActivity so back from the landing screen does
                    // not return here.
                    finish();
                }
            }
        });
    }

    /**
     * Only user info is checked; when it is missing a non-cancelable dialog offers a single OK
     * that finishes the activity.
     */
    private void renderRequiredInfo() {
        if (EventApplication.getInstance().getUserInfo() == null) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.connection_error))
                    .setMessage(getString(R.string.could_not_connect))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Adds or removes this activity as a ConferenceInfo message listener, using the event info
     * current at call time.
     */
    private void subscribing(boolean subscribe) {
        final ConferenceInfo eventInfo = EventApplication.getInstance().getEventInfo();
        if (eventInfo != null) {
            if (subscribe) {
                eventInfo.subscribeToMessageUpdates(this);
            } else {
                eventInfo.unsubscribeToMessageUpdates(this);
            }
        }
    }

    /**
     * Casts a context to this activity for fragments and views; returns null for a null context or
     * any other context type, so callers must check the result.
     */
    public static SlidingMenuActivity getSlidingMenuActivity(Context context) {
        return context != null && context instanceof SlidingMenuActivity
                ? (SlidingMenuActivity) context
                : null;
    }

    /**
     * Handlers are consulted in registration order by handleServerUpdates; the list is per
     * instance, so handlers registered with another instance are not called.
     */
    ArrayList<ServerNotificationsHandler> mNotificationsHandlers = new ArrayList<>();

    /**
     * Duplicate registration is skipped, compared with equals, so a handler is invoked at most
     * once per update.
     */
    public void subscribeForServerUpdates(ServerNotificationsHandler subscriber) {
        if (!mNotificationsHandlers.contains(subscriber))
            mNotificationsHandlers.add(subscriber);
    }

    public void unsubscribeFromServerUpdates(ServerNotificationsHandler subscriber) {
        mNotificationsHandlers.remove(subscriber);
    }

    /**
     * The one-argument form always suppresses popups whose key was already seen.
     */
    public void showPopup(Bundle args) {
        showPopup(args, true);
    }

    /**
     * The push id is multiplied by 50000 and cast to int to form the database message id, and the
     * bundle's "id" is the fallback id. Example: push_id 3 and id 12 give msg_id 150000 and
     * fail_id 12. The int cast keeps only the low 32 bits for large products. Duplicates are
     * allowed only when both the parameter and the bundle's ignoreDupes flag are false; a missing
     * flag counts as true.
     */
    public void showPopup(Bundle args, boolean ignoreDupes) {
        if (!handleServerUpdates(args)) {
            notifyDatasetChanged();
            long push_id = args.getLong("push_id");
            createPopupDialog((int)(push_id * 50000), (int)args.getLong("id"),
                    (ignoreDupes) || args.getBoolean("ignoreDupes", true));
        }
    }

    /**
     * The popup currently shown, kept so a newer popup can dismiss it before appearing.
     */
    Dialog mCurDialog = null;
    /**
     * Shows a popup when its key is unseen, or always when ignoreDupes is false; the key is marked
     * seen before lookup.
     */
    public void createPopupDialog(final int msg_id, final int fail_id, final boolean ignoreDupes) {
        String uid = "M-" + msg_id + ":" + fail_id;
        Log.d("SBE/showPopup", "Message:" + uid + ":" + mAlreadySeenPopups.contains(uid) + ":" + ignoreDupes);
        if ((mAlreadySeenPopups.contains(uid) == false)
                || (ignoreDupes == false)) {
            mAlreadySeenPopups.add(uid);
            // The message is looked up in order: the database by msg_id, then the database by
            // fail_id, then the user's announces by fail_id, when the user is loaded. If all three
            // miss, nothing is shown, but the key stays marked as seen.
            AnnounceInfo message = DbHelper.findMessage(this, msg_id);
            if (message == null)
                message = DbHelper.findMessage(this, fail_id);
            if (message == null && EventApplication.getInstance().getUserInfo() != null)
                message = EventApplication.getInstance().getUserInfo().findAnnounceById(fail_id);
            Log.d("SBE/showPopup", "Message:" + msg_id + ":" + fail_id + ":" + message);
            if (message != null) {
                // The jump action exists only for messages linked to data; a NONE type gives a
                // popup without a jump action.
                Runnable jumpHook = null;
                final AnnounceInfo.IdAndType dataType = message.getDataType();
                if (dataType.type != AnnounceInfo.DataType.NONE) {
                    jumpHook = new Runnable() {
                        @Override
                        public void run() {
                            Bundle params = new Bundle();
                            ConferenceInfo info = EventApplication.getInstance().getEventInfo();
                            UserInfo user = EventApplication.getInstance().getUserInfo();
                            // The read mark uses msg_id, not fail_id, and the menu is refreshed
                            // right after so unread counts update before navigation.
                            DbHelper.markMessageRead(SlidingMenuActivity.this, msg_id, 1);
                            SlidingMenuActivity.this.notifyDatasetChanged();
                            switch (dataType.type) {
                                case NEWS:
                                    Fragment newsFragment = new NewsDatailFragment();
                                    params.putInt("news_id", dataType.id);
                                    newsFragment.setArguments(params);
                                    SlidingMenuActivity.this.putContentOnTop(newsFragment);
                                    break;
                                case POLL:
                                    // Missing, answered or closed polls open the voting list; only
                                    // an open, unanswered poll opens its form with poll_id.
                                    PollInfo poll = info.findPollById(dataType.id);
                                    Fragment pollFragment;
                                    if (poll == null || poll.is_answered || poll.isClosedState()) {
                                        pollFragment = new VotingsFragment();
                                    } else {
                                        pollFragment = new PollFormFragment();
                                        params.putInt("poll_id", dataType.id);
                                        pollFragment.setArguments(params);
                                    }
                                    SlidingMenuActivity.this.putContentOnTop(pollFragment);
                                    break;
                                case CHAT:
                                    // A chat not found in the user's data opens the chat list
                                    // instead of a specific chat.
                                    ChatInfo chat = user.findChatById(dataType.id);
                                    Fragment chatFragment;
                                    if (chat == null) {
                                        chatFragment = new ChatsFragment();
                                    } else {
                                        chatFragment = new ChatMessagesFragment();
                                        params.putInt("chat_id", dataType.id);
                                        chatFragment.setArguments(params);
                                    }
                                    SlidingMenuActivity.this.putContentOnTop(chatFragment);
                                    break;
                                case REPORT:
                                    ReportInfo report = info.findReportById(dataType.id);
                                    Fragment reportFragment;
                                    // A report that is not in the event data opens nothing, as
                                    // its URL does.
                                    if (report == null) {
                                        break;
                                    }
                                    // Service reports open the program tabs and set the static
                                    // ProgramListAdapter.date to the report's date; other reports
                                    // open their own tab with report_id.
                                    if (report.is_service) {
                                        reportFragment = new ProgramTabFragment();
                                        ProgramListAdapter.date = Utils.parseDate(report.date);
                                    } else {
                                        reportFragment = new ReportTabFragment();
                                        params.putInt("report_id", dataType.id);
                                        reportFragment.setArguments(params);
                                    }
                                    SlidingMenuActivity.this.putContentOnTop(reportFragment);
                                    break;
                                case FEEDBACK:
                                    // Feedback is opened by id without any lookup in the event
                                    // data.
                                    Fragment feedbackFragment = new FeedbackDetailFragment();
                                    params.putInt("feedback_id", dataType.id);
                                    feedbackFragment.setArguments(params);
                                    SlidingMenuActivity.this.putContentOnTop(feedbackFragment);
                                    break;
                            }
                        }
                    };
                }
                boolean compulsoryClose = false;
                if (dataType.type == AnnounceInfo.DataType.POLL) {
                    ConferenceInfo info = EventApplication.getInstance().getEventInfo();
                    PollInfo poll = info.findPollById(dataType.id);
                    // A compulsory poll makes the popup use the compulsory-close mode; a poll that
                    // is not in the event data is not compulsory.
                    if (poll != null && poll.is_compulsory) {
                        compulsoryClose = true;
                    }
                }
                // getJumpTitle returns a string resource id, with 0 meaning no jump label, so null
                // is passed to the dialog.
                String jumpTitle = message.getJumpTitle() == 0 ? null : getString(message.getJumpTitle());
                // Only one popup stays on screen: an earlier one is dismissed before the new one
                // is shown.
                if (mCurDialog != null)
                    mCurDialog.dismiss();
                mCurDialog = ViewUtils.showBackendNotification(SlidingMenuActivity.this, getString(R.string.administrative_message),
                        message.title, message.text, jumpTitle, jumpHook, compulsoryClose);
            }
        }
    }

    /**
     * Like showPopup, registered handlers get the bundle first; only when none handles it does the
     * menu refresh and navigation follow.
     */
    public void updateMenu(Bundle args) {
        if (!handleServerUpdates(args)) {
            notifyDatasetChanged();
            Log.d("SBE/Broad", "ARGS:" + args);
            if (args != null) {
                // handle server push notifications
                if (("yes".equals(args.getString("launch_notification")))
                        && ("chat_message".equals(args.getString("alert_type")))) {
                    // The id may be stored as any number type; a chat id of 0 means there is no
                    // chat to open.
                    int chat_id = ((Number) args.get("id")).intValue();
                    if (chat_id != 0) {
                        Fragment nextFragment = new ChatMessagesFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("chat_id", chat_id);
                        nextFragment.setArguments(bundle);
                        putContentOnTop(nextFragment);
                    }
                } else {
                    // Handle broadcast message from server
                    String broadcastType = args.getString("broadcast_type");
                    // Only a broadcast of type broadcast_type_notification with a non-null url
                    // navigates; other broadcasts just refresh the menu above.
                    boolean fromNotification = "broadcast_type_notification".equals(broadcastType);
                    String url = args.getString("url");
                    if (fromNotification && url != null) {
                        handleNotificationUrl(url);
                    }
                }
            }
        }
    }

    /**
     * The URL must be exactly "section/digits", for example "vote/15" gives section vote and id
     * 15. Recognized sections are chat, vote, news, notifications and report; any other section,
     * or a target not found in the data, opens nothing. A digit string beyond int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    public void handleNotificationUrl(String url) {
        Log.d("SBE/handleNotification", "URL:" + url);
        if (url != null) {
            Pattern p = Pattern.compile("^(\\w+)/(\\d+)$");
            Matcher m = p.matcher(url);
            if (m.find()) {
                String section = m.group(1);
                int id = Integer.valueOf(m.group(2));
                Bundle args = new Bundle();
                ConferenceInfo info = EventApplication.getInstance().getEventInfo();
                if ("chat".equals(section)) {
                    // Chats are looked up in the user's data rather than the event data, and only
                    // a chat found there is opened.
                    ChatInfo chat = EventApplication.getInstance().getUserInfo().findChatById(id);
                    if (chat != null) {
                        Fragment nextFragment = new ChatMessagesFragment();
                        args.putInt("chat_id", id);
                        nextFragment.setArguments(args);
                        putContentOnTop(nextFragment);
                    }
                }
                if ("vote".equals(section)) {
                    PollInfo poll = info.findPollById(id);
                    Fragment detailFragment;
                    if (poll != null) {
                        // Answered or closed polls show the voting list.
                        if (poll.is_answered || poll.isClosedState()) {
                            detailFragment = new VotingsFragment();
                        } else {
                            detailFragment = new PollFormFragment();
                            args.putInt("poll_id", id);
                            detailFragment.setArguments(args);
                        }
                        putContentOnTop(detailFragment);
                    }
                }
                if ("news".equals(section)) {
                    // Only news present in the event data opens a detail screen; unknown ids do
                    // nothing.
                    News article = info.findNewsById(id);
                    Fragment detailFragment;
                    if (article != null) {
                        detailFragment = new NewsDatailFragment();
                        args.putInt("news_id", id);
                        detailFragment.setArguments(args);
                        putContentOnTop(detailFragment);
                    }
                }
                if ("notifications".equals(section)) {
                    // Notifications open the message detail by id with no lookup, unlike the other
                    // sections.
                    Fragment detailFragment = new MessageDetailFragment();
                    args.putInt("msg_id", id);
                    detailFragment.setArguments(args);
                    putContentOnTop(detailFragment);
                }
                if ("report".equals(section)) {
                    ReportInfo report = info.findReportById(id);
                    Fragment nextFragment;
                    if (report != null) {
                        // Same split as in the popup jump: service reports switch to the program
                        // tabs at the report's date, other reports open their own tab.
                        if (report.is_service) {
                            nextFragment = new ProgramTabFragment();
                            ProgramListAdapter.date = Utils.parseDate(report.date);
                        } else {
                            nextFragment = new ReportTabFragment();
                            Bundle params = new Bundle();
                            params.putInt("report_id", report.id);
                            nextFragment.setArguments(params);
                        }
                        putContentOnTop(nextFragment);
                    }
                }
            } else {
                // Feedback URLs have three parts, "feedback/<word>/<digits>", so they fail the
                // two-part pattern above; this pattern is anchored only at the start, and the
                // middle part is ignored. For example "feedback/answer/42" opens feedback_id 42.
                Pattern p1 = Pattern.compile("^feedback/(\\w+)/(\\d+)");
                Matcher m1 = p1.matcher(url);
                if (m1.find()) {
                    int id = Integer.valueOf(m1.group(2));
                    Fragment detailFragment;
                    detailFragment = new FeedbackDetailFragment();
                    Bundle params = new Bundle();
                    params.putInt("feedback_id", id);
                    detailFragment.setArguments(params);
                    putContentOnTop(detailFragment);
                }
            }
        }
    }

    /**
     * Every handler that accepts the bundle is called, not only the first, and the result is true
     * if at least one did; a missing push_id is passed as 0.
     */
    public boolean handleServerUpdates(Bundle args) {
        boolean handled = false;
        long push_id = args.getLong("push_id");
        for (ServerNotificationsHandler handler : mNotificationsHandlers) {
            if (handler.canHandleServerNotification(args) == true) {
                handler.handleServerNotification(args, push_id);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // The hardware menu key opens or closes the sliding menu and consumes the event; all
            // other keys go to the base class.
            case KeyEvent.KEYCODE_MENU:
                toggle();
                break;

            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Locking turns off dragging on the content, and the back key and top-bar buttons also check
     * mIsLocked.
     */
    public void lockMenu() {
        mIsLocked = true;
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
    }

    /**
     * Unlocking re-enables sliding with full-screen drag, which differs from the margin-only mode
     * set in initMenu.
     */
    public void unLockMenu() {
        mIsLocked = false;
        getSlidingMenu().setSlidingEnabled(true);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The focus is read before dispatching, so the check below applies to a text field that
        // was focused when the touch arrived.
        View view = this.getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        // The touch may also have cleared the focus, and then there is no field to compare.
        if (view instanceof EditText && this.getCurrentFocus() != null) {
            View w = this.getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the same coordinates as the field's bounds: raw
            // minus screen origin plus left and top. Example: a field at screen x 100 with left 20
            // touched at raw x 50 gives x = 50 + 20 - 100 = -30, which is left of 20 and so
            // outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only a finger lift outside the focused field hides the soft keyboard; touches inside
            // it keep the keyboard open.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Static and created lazily, so every instance of this activity and every caller share the
     * same Bundle for the life of the process.
     */
    static Bundle sharedTempState = null;
    public Bundle getTemporaryState()
    {
        if (sharedTempState == null)
        {
            sharedTempState = new Bundle();
        }
        return sharedTempState;
    }

}
