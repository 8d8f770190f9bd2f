/*
 * Holds a user's profile data and related lists: contact info, bonus points, announces, chats,
 * form answers and short event entries. updateFromJson rebuilds every field except chats from one
 * JSON object. chats comes only from setChats, so it stays null until setChats runs, and every
 * chat method needs that call first. The chat filters and the unread counter also read me.id,
 * which updateFromJson sets.
 */
package ru.telrenor.exhibition.event.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.utils.DbHelper;

public class UserInfo  {

    public ContactInfo me;
    public int bonus_points;
    public ArrayList<AnnounceInfo> announces;
    public ArrayList<ChatInfo> chats;
    public ArrayList<StepFormAnswer> form_answers;
    ArrayList<ShortEventInfo> events;

    /**
     * Minimal event record. Each item of the events array fills it, with optInt and optString
     * giving 0 and empty text for missing keys.
     */
    class ShortEventInfo {
        public int id;
        public String title;
        public String place;
    }

    /**
     * Sums each chat's unread count for me.id, so both setChats and updateFromJson must have run.
     */
    public int unreadChatCounter() {
        int unreadChatCounter = 0;
        for(ChatInfo chat : chats)
            unreadChatCounter += chat.getUnreadCount(me.id);
        return unreadChatCounter;
    }

    public void readChatStatus(Activity activity) {
        for(ChatInfo chat : chats)
            DbHelper.readChat(activity, chat);
    }


    public UserInfo(JSONObject data) {
        updateFromJson(data);
    }

    public UserInfo() {
    }

    /**
     * Replaces the chat list and sorts it in descending order of last_message by comparing rhs
     * against lhs.
     */
    public void setChats(JSONArray chatList)
    {
        chats = new ArrayList<ChatInfo>();
        for(int i=0; i<chatList.length(); i++)
            chats.add(new ChatInfo(chatList.optJSONObject(i)));

        Collections.sort(chats, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                return rhs.last_message.compareTo(lhs.last_message);
            }
        });
    }

    /**
     * Returns the first chat that is not deleted, is personal and includes a user with this id, or
     * null.
     */
    public ChatInfo findChatWithContactId(int contact_id)
    {
        for(ChatInfo chat : chats)
            if(!chat.is_deleted)
                for(ChatUser user : chat.users)
                    if(user.id == contact_id && chat.is_personal)
                        return chat;

        return null;
    }

    /**
     * Unlike the other chat lookups, this one also matches deleted chats.
     */
    public ChatInfo findChatById(int chat_id)
    {
        for(ChatInfo chat : chats)
            if(chat.id == chat_id)
                return chat;

        return null;
    }

    /**
     * Keeps the non-deleted chats for which isPersonal(me.id) holds. getGroupChats keeps the other
     * non-deleted ones, so the two lists split all non-deleted chats between them.
     */
    public ArrayList<ChatInfo> getPersonalChats()
    {
        ArrayList<ChatInfo> out = new ArrayList<ChatInfo>();
        for(ChatInfo chat : chats)
            if(chat.isPersonal(me.id) && !chat.is_deleted)
                out.add(chat);

        ChatInfo.sortByLastMessage(out);

        return out;
    }

    public ArrayList<ChatInfo> getGroupChats()
    {
        ArrayList<ChatInfo> out = new ArrayList<ChatInfo>();
        for(ChatInfo chat : chats)
            if(!chat.isPersonal(me.id) && !chat.is_deleted) {
                out.add(chat);
            }

        ChatInfo.sortByLastMessage(out);

        return out;
    }

    /**
     * Announces and form_answers are each sorted in descending order of date and created_at, by
     * swapping the compared sides.
     */
    public void updateFromJson(JSONObject data)
    {
        bonus_points = data.optInt("bonus_points");
        me = new ContactInfo(data.optJSONObject("me"));

        announces = new ArrayList<AnnounceInfo>();
        JSONArray anncJSON = data.optJSONArray("announces");
        for(int i=0; i<anncJSON.length(); i++)
            announces.add(new AnnounceInfo(anncJSON.optJSONObject(i).toString()));

        Collections.sort(announces, new Comparator<AnnounceInfo>() {
            @Override
            public int compare(AnnounceInfo lhs, AnnounceInfo rhs) {
                return rhs.date.compareTo(lhs.date);
            }
        });

        events = new ArrayList<ShortEventInfo>();
        JSONArray eventArray = data.optJSONArray("events");
        if(eventArray != null) {
            for (int i = 0; i < eventArray.length(); i++) {
                ShortEventInfo shortEvent = new ShortEventInfo();
                JSONObject obj = eventArray.optJSONObject(i);
                shortEvent.id = obj.optInt("id");
                shortEvent.title = obj.optString("title");
                shortEvent.place = obj.optString("place");
                events.add(shortEvent);
            }
        } else
            events.add(null);

        form_answers = new ArrayList<StepFormAnswer>();
        JSONArray ansJson = data.optJSONArray("form_answers");
        for(int i=0; i<ansJson.length(); i++)
            form_answers.add(new StepFormAnswer(ansJson.optJSONObject(i).toString()));

        Collections.sort(form_answers, new Comparator<StepFormAnswer>() {
            @Override
            public int compare(StepFormAnswer lhs, StepFormAnswer rhs) {
                return rhs.created_at.compareTo(lhs.created_at);
            }
        });
    }

    public AnnounceInfo findAnnounceById(int id)
    {
        for(AnnounceInfo info : announces)
            if(info.id == id)
                return info;

        return null;
    }

    /**
     * Returns the first form answer with this id, or null. After updateFromJson the list is in
     * descending created_at order.
     */
    public StepFormAnswer findFormAnswerById(int id)
    {
        for(StepFormAnswer answer : form_answers)
            if(id == answer.id)
                return answer;

        return null;
    }
}
