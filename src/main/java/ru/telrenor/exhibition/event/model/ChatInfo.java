/*
 * Models a chat built from server JSON or from a single contact, holding its member list and
 * messages. setData replaces the members, keeps the read flag of messages already read, and sorts
 * messages by date, which also refreshes last_message. sortByLastMessage orders a list of chats
 * newest first, with any moderator chat placed first. Titles come from member names through
 * makeUserList or defaultTitle, and both overwrite user_list and title. markRead and markAllRead
 * change read state, and markAllRead also saves the chat through DbHelper.
 */
package ru.telrenor.exhibition.event.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;

public class ChatInfo {
    public int id;
    public String start_date;
    public String last_message;
    public String title;
    public String user_list;
    public String ownTitle;
    public boolean closed;
    public boolean is_personal;
    public boolean with_moderator;
    public boolean is_deleted;
    public int owner_id;

    public ArrayList<ChatUser> users;
    public ArrayList<ChatMessage> messages;

    /**
     * Previous id, saved by setData before it overwrites id from the JSON.
     */
    int temporaryId;

    public ChatInfo() {
        id = 0;
        user_list = "";
        closed = false;
        is_personal = false;
        owner_id = 0;
        ownTitle = null;
        is_deleted = false;
        users = new ArrayList<ChatUser>();
        messages = new ArrayList<ChatMessage>();
    }

    /**
     * users and messages stay null here until setData creates them.
     */
    public ChatInfo(JSONObject data) {
        id = 0;
        user_list = "";
        closed = false;
        is_personal = false;
        owner_id = 0;
        ownTitle = null;
        is_deleted = false;
        setData(data);
    }

    public ChatInfo(ContactInfo contact) {
        // Negative id taken from the current time in ten-second units; for example, 123,456,789 ms
        // gives -12,345.
        id = -(int)(System.currentTimeMillis() / 10000);
        closed = false;
        start_date = Utils.formatCurrentTime();
        last_message = start_date;
        messages = new ArrayList<ChatMessage>();
        users = new ArrayList<ChatUser>();
        users.add(new ChatUser(contact.id, contact.getFullName()));
        user_list = contact.getFullName();
        title = user_list;
    }

    /**
     * Joins the trimmed name of every member, active or not, with ", " and makes the result the
     * title.
     */
    void makeUserList() {
        user_list = "";
        for (int i = 0; i < users.size(); i++) {
            if (i > 0) {
                user_list += ", ";
            }
            user_list += users.get(i).name.trim();
        }
        title = user_list;
    }

    /**
     * Same join but skipping myId; for example, members A(1), B(2), C(3) with myId 2 give "A, C".
     */
    public String defaultTitle(int myId) {
        user_list = "";
        int c = 0;
        for (ChatUser user : users) {
            if (user.id == myId) {
                continue;
            }
            if (c > 0) {
                user_list += ", ";
            }
            user_list += user.name.trim();
            c++;
        }
        title = user_list;
        return title;
    }

    /**
     * Returns null when no member has this id.
     */
    public String userName(int user_id) {
        for (ChatUser user : users) {
            if (user.id == user_id) {
                return user.name;
            }
        }
        return null;
    }

    public void addContact(ContactInfo contact) {
        // an inactive member is reactivated instead of being added twice
        boolean known = false;
        for (ChatUser user : users) {
            if (user.id == contact.id) {
                known = true;
            }
        }
        if (!known) {
            users.add(new ChatUser(contact.id, contact.getFullName()));
        }
        else {
            for (ChatUser user : users) {
                if (user.id == contact.id) {
                    user.active = true;
                }
            }
        }
        makeUserList();
    }

    public void setData(JSONObject data) {
        setData(data, false);
    }
    /**
     * The "users" and "messages" arrays must be present, because their lengths are read without a
     * null check.
     */
    public void setData(JSONObject data, boolean appendMessage) {
        temporaryId = id;
        id = data.optInt("id");
        closed = data.optBoolean("closed");
        last_message = data.optString("last_message");
        start_date = data.optString("start_date");
        is_personal = data.optBoolean("is_personal");
        with_moderator = data.optBoolean("with_moderator");
        JSONArray jsonUsers = data.optJSONArray("users");
        if (users == null) {
            users = new ArrayList<ChatUser>();
        }
        if (messages == null) {
            messages = new ArrayList<ChatMessage>();
        }
        // Members are always replaced, even when messages are appended.
        users.clear();

        for (int i = 0; i < jsonUsers.length(); i++) {
            users.add(new ChatUser(jsonUsers.optJSONObject(i)));
        }
        makeUserList();
        // Collects the ids of messages already read so the flag survives the reload; if message 7
        // was read before, the new message 7 is read too.
        ArrayList<Integer> oldMessages = new ArrayList<Integer>();
        for (ChatMessage m: messages) {
            if (m.is_read) {
                oldMessages.add(m.id);
            }
        }
        ArrayList<ChatMessage> newMessages = new ArrayList<ChatMessage>();
        JSONArray jsonMessages = data.optJSONArray("messages");

        // With appendMessage, the old messages are kept alongside the incoming ones, and entries
        // with the same id are not merged.
        if (appendMessage) {
            newMessages.addAll(messages);
        }
        for (int i = 0; i < jsonMessages.length(); i++) {
            ChatMessage newMsg = new ChatMessage(jsonMessages.optJSONObject(i).toString());
            newMsg.is_read = oldMessages.contains(newMsg.id);
            newMessages.add(newMsg);
        }
        messages = newMessages;
        sortMessages();
    }

    /**
     * Orders messages by comparing date strings, so the order is chronological only when all dates
     * share one fixed-width format. last_message then becomes the latest date, or "" when there
     * are no messages.
     */
    void sortMessages() {
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage chatMessage, ChatMessage other) {
                return chatMessage.date.compareTo(other.date);
            }
        });
        last_message = (messages.size()==0) ? "" : messages.get(messages.size()-1).date;
    }

    /**
     * True only for a matching member that is active, whereas userIsActive below answers from the
     * first member with that id.
     */
    public boolean hasUserId(int contact_id) {
        for (ChatUser user : users) {
            if ((user.id == contact_id) && user.active) {
                return true;
            }
        }
        return false;
    }

    public boolean userIsActive(int contact_id) {
        for (ChatUser user : users) {
            if (user.id == contact_id) {
                return user.active;
            }
        }
        return false;
    }

    public void deactivate(int id) {
        for (ChatUser user : users) {
            if (user.id == id) {
                user.active = false;
            }
        }
    }

    public void activate(int id) {
        for (ChatUser user : users) {
            if (user.id == id) {
                user.active = true;
            }
        }
    }

    /**
     * Returns the flag from the JSON; owner_id is not consulted.
     */
    public boolean isPersonal(int owner_id) {
        return is_personal;
    }

    /**
     * Returns the first member whose id differs from owner_id, or 0 if there is none.
     */
    public int getOpponent(int owner_id) {
        for (ChatUser user : users) {
            if (user.id != owner_id) {
                return user.id;
            }
        }
        return 0;
    }

    /**
     * Sorts newest first. Each chat's key is last_message, or start_date when last_message is null
     * or empty, and keys are compared as strings in reverse. After sorting, the first chat with
     * with_moderator is moved to index 0.
     */
    public static void sortByLastMessage(ArrayList<ChatInfo> list) {
        Collections.sort(list, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                String lhs_date;
                if (lhs.last_message != null && lhs.last_message.length() != 0)
                    lhs_date = lhs.last_message;
                else
                    lhs_date = lhs.start_date;
                return ((rhs.last_message != null && rhs.last_message.length() != 0) ? rhs.last_message : rhs.start_date)
                        .compareTo(lhs_date);
            }
        });
        ChatInfo orgChat = null;
        for (ChatInfo item : list) {
            if (item.with_moderator) {
                orgChat = item;
                break;
            }
        }
        if (orgChat != null) {
            list.remove(orgChat);
            list.add(0, orgChat);
        }
    }

    /**
     * Every message id is passed to DbHelper along with the chat.
     */
    public void markAllRead(Context context) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (ChatMessage message: messages) {
            list.add(message.id);
            message.is_read = true;
        }
        DbHelper.storeChat(context, this, list);
    }

    /**
     * Each part is parsed as a bare integer, so "3,5" marks messages 3 and 5, while "3, 5" throws
     * NumberFormatException. Listed messages become read and the others keep their flag, so no
     * message is ever marked unread here.
     */
    public void markRead(String idList) {
        if (idList == null || "".equals(idList)) {
            return;
        }
        String[] parts = idList.split(",");
        HashSet<Integer> readIds = new HashSet<Integer>();
        for (String s: parts) {
            readIds.add(Integer.valueOf(s));
        }
        for (ChatMessage message: messages) {
            if (!readIds.contains(message.id)) {
                if (!message.is_read) {
                    continue;
                }
            }
            message.is_read = true;
        }
    }

    /**
     * A message counts only if it is unread and its sender is not myId, so the user's own messages
     * never count.
     */
    public int getUnreadCount(int myId) {
        int count = 0;
        for (ChatMessage m: messages) {
            if (!(m.is_read||(m.from == myId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null or blank ownTitle falls back to defaultTitle, which also rewrites user_list and
     * title.
     */
    public String preferredTitle(int myId) {
        return (ownTitle == null || ownTitle.trim().length() == 0) ? defaultTitle(myId) : ownTitle;
    }
}
