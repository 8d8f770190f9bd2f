/*
 * Models an announcement and works out where its notification should lead. getDataType classifies
 * it as report, poll, news, chat, feedback or none and returns the kind and id as an IdAndType. It
 * checks a feedback path in url first, then the alert_type in the JSON held in data. getJumpTitle
 * turns that kind into the string resource for the action label. The classification is recomputed
 * on every call, so changes to url or data take effect at once.
 */
package ru.telrenor.exhibition.event.model;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.telrenor.mea.gpr2017.R;

public class AnnounceInfo extends BaseModel {
    @JsonProperty("id")     public int id;
    @JsonProperty("type")   public String type;
    @JsonProperty("date")   public String date;
    @JsonProperty("text")   public String text;
    @JsonProperty("title")  public String title;
    @JsonProperty           public String url;

    /**
     * Raw JSON payload read by getDataType; it may hold the fields directly or wrap them in a
     * "data" object.
     */
    public String data;
    public String priority;
    public boolean isUnread;

    public enum DataType {
        REPORT, POLL, NEWS, CHAT, FEEDBACK, NONE
    }

    public class IdAndType {
        public int id;
        public DataType type;
        public String option;

        public IdAndType(int id, DataType type) {
            this.id = id;
            this.type = type;
        }

        public IdAndType(int id, DataType type, String option) {
            this.id = id;
            this.type = type;
            this.option = option;
        }

        /**
         * NONE matches no case and gives 0, meaning no string resource; REPORT and FEEDBACK share
         * the view-event label.
         */
        public int getJumpTitle() {
            int stringId = 0;
            switch (type) {
                case REPORT: stringId = R.string.action_view_event; break;
                case POLL: stringId = R.string.action_vote; break;
                case NEWS: stringId = R.string.action_read_news; break;
                case CHAT: stringId = R.string.action_read_chat; break;
                case FEEDBACK: stringId = R.string.action_view_event; break;
            }
            return stringId;
        }
    }

    public AnnounceInfo() {
        super();
    }

    public AnnounceInfo(String jsonString) {
        super(jsonString);
    }

    public IdAndType getDataType() {
        Log.d("SBE/dataType", "Data:"+data);
        // A feedback path in url takes precedence over anything in data. For example, a url
        // containing "feedback/session/42" gives id 42, type FEEDBACK and option "session", since
        // find() matches anywhere in the string.
        if (url != null) {
            // feedback
            Pattern p = Pattern.compile("feedback/(\\w+)/(\\d+)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                return new IdAndType(Integer.valueOf(m.group(2)), DataType.FEEDBACK, m.group(1));
            }
        }
        if (data == null) {
            return new IdAndType(0, DataType.NONE);
        }
        try {
            // Uses the nested "data" object when present, otherwise the top-level object.
            // Unparseable data falls into the catch and ends as NONE.
            JSONObject json = new JSONObject(data).optJSONObject("data");
            if (json == null)
                json = new JSONObject(data);
            String alertType = json.optString("alert_type");
            if ("report_changed".equals(alertType) || "content_available".equals(alertType) || "question_available".equals(alertType) || "vote_allowed".equals(alertType)) {
                // optInt yields 0 when the id key is missing.
                return new IdAndType(json.optInt("id"), DataType.REPORT);
            }
            if ("chat_new".equals(alertType) || "chat_added".equals(alertType)) {
                return new IdAndType(json.optInt("id"), DataType.CHAT);
            }
            if ("poll_available".equals(alertType)) {
                return new IdAndType(json.optInt("id"), DataType.POLL);
            }
            if ("news_available".equals(alertType)) {
                return new IdAndType(json.optInt("id"), DataType.NEWS);
            }
            // The default "none" never matches the pattern, so a missing url drops through to
            // NONE.
            String url = json.optString("url", "none");
            Pattern p = Pattern.compile("feedback/(\\w+)/(\\d+)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                return new IdAndType(Integer.valueOf(m.group(2)), DataType.FEEDBACK, m.group(1));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new IdAndType(0, DataType.NONE);
    }
    /**
     * Parses and classifies data again on every call.
     */
    public int getJumpTitle() {
        return getDataType().getJumpTitle();
    }
}
