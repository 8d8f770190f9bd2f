/*
 * Holds one conference's data as parsed from server JSON and answers lookups over it. The
 * annotated fields map JSON keys. Programs, polls, news, feedback, rating, contacts and options
 * are set through setters that take org.json values. setContacts must run after setPrograms,
 * because it walks the programs to merge speakers and moderators into the contact list. A static
 * lock shared by every instance guards the program and poll walks in the methods that take it.
 * Lookups scan lists in order and return null or false when nothing matches, and a listener list
 * lets callers hear of new messages.
 */
package ru.telrenor.exhibition.event.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.DbHelper;

public class ConferenceInfo extends BaseModel {
    /**
     * Constant false, so each `if (!IGNORE_OPTIONS)` branch below always runs and the
     * options-driven checks apply.
     */
    static final boolean IGNORE_OPTIONS = false;
    /**
     * Static, so one lock is shared by all instances. setPrograms, setContacts, findReportById,
     * isPersonal and findPollById hold it while walking programs or polls.
     */
    static final Object mStaticLockObj = new Object();

    @JsonProperty("whitelabel")
    public String whitelabel;

    @JsonProperty("id")
    public Long id;

    @JsonProperty("title")
    public String title;

    @JsonProperty("place")
    public String place;

    @JsonProperty("start_date")
    public String start_date;

    @JsonProperty("end_date")
    public String end_date;

    /**
     * The JSON key "description" is stored under this name.
     */
    @JsonProperty("description")
    public String about_page;

    /**
     * The JSON key "welcome_text" lands in this field.
     */
    @JsonProperty("welcome_text")
    public String contacts_text;

    @JsonProperty("organizators")
    public ArrayList<OrganizatorInfo> organizators;

    @JsonProperty
    public ArrayList<PartnerInfo> partners;

    @JsonProperty
    public String partners_title;

    @JsonProperty
    public ArrayList<CategoryInfo> categories;

    @JsonProperty("contacts_columns")
    public ContactsColumns contactColumns;

    @JsonProperty("features")
    public Features features;

    @JsonProperty("faqs")
    public ArrayList<FaqSectionInfo> faq_sections;

    @JsonProperty("feedback")
    public ArrayList<Feedback> feedback;

    @JsonProperty("content_visible")
    public ContentVisibility contentVisibility;

    @JsonProperty("maps")
    public ArrayList<Map> maps;

    @JsonProperty("news")
    public ArrayList<News> news;

    @JsonProperty
    public ArrayList<NotificationSetting> notification_settings;

    @JsonProperty
    public ArrayList<PrmRequirement> prm_requirements;

    /**
     * Set through setPrograms, setContacts, setPolls, setOptions and setRating below.
     */
    public ArrayList<ProgramInfo> programs;
    public ViewableLists programsCurrent = null;
    public ArrayList<ContactInfo> contacts;
    public ArrayList<PollInfo> polls;
    public OptionsInfo options;
    public RatingResponseInfo ratingInfo;

    @JsonProperty
    public ArrayList<PrmHistory> prm_history;

    @JsonProperty
    public ArrayList<ReleaseNotes> release_notes;

    public ConferenceInfo() {
    }

    public ConferenceInfo(String jsonString) {
        super(jsonString);
    }

    /**
     * Keeps an existing list object, clearing and refilling it under the lock, so anything holding
     * a reference to programs sees the new items.
     */
    public void setPrograms(JSONArray programs) {
        synchronized (ConferenceInfo.mStaticLockObj) {
            if (this.programs == null) {
                this.programs = new ArrayList<>();
            }

            this.programs.clear();
            this.programs.addAll(BaseModel.stringToObject(programs.toString(), new TypeReference<ArrayList<ProgramInfo>>() {
            }));
        }
    }

    /**
     * Replaces the whole list, without taking the lock.
     */
    public void setPolls(JSONArray polls) {
        this.polls = BaseModel.stringToObject(polls.toString(), new TypeReference<ArrayList<PollInfo>>() {
        });
    }

    public void setNews(JSONArray news) {
        this.news = BaseModel.stringToObject(news.toString(), new TypeReference<ArrayList<News>>() {
        });
    }

    public void setFeedback(JSONArray feedback) {
        this.feedback = BaseModel.stringToObject(feedback.toString(), new TypeReference<ArrayList<Feedback>>() {
        });
    }

    public void setRating(JSONObject ratingInfo) {
        this.ratingInfo = new RatingResponseInfo(ratingInfo.toString());
    }

    /**
     * Rebuilds contacts from the JSON array, then merges in everyone named as a speaker or
     * moderator in the programs. An id map keeps each id to one entry. programs must already be
     * set, since it is walked with no null check.
     */
    public void setContacts(JSONArray contacts) {
        synchronized (ConferenceInfo.mStaticLockObj) {
            HashMap<Integer, ContactInfo> ids = new HashMap<Integer, ContactInfo>();
            this.contacts = new ArrayList<>();
            for (int i = 0; i < contacts.length(); i++) {
                ContactInfo c = new ContactInfo(contacts.optJSONObject(i));
                this.contacts.add(c);
                ids.put(c.id, c);
            }

            // For each speaker, an entry already known by id is reused; otherwise the speaker
            // object itself is added. The kept entry becomes SPEAKER, takes the speaker's photo if
            // it had none, and gets this report's id appended. For example, a speaker on reports 5
            // and 9 ends with 5 and 9 after any ids that came from JSON.
            for (ProgramInfo p : this.programs) {
                for (ReportInfo r : p.schedule) {
                    if (r.speaker_info.size() != 0) {
                        for (ContactInfo sp : r.speaker_info) {
                            if (sp != null) {
                                ContactInfo old = ids.get(sp.id);
                                if (old == null) {
                                    old = sp;
                                    ids.put(sp.id, sp);
                                    this.contacts.add(sp);
                                }

                                old.role = UserRole.SPEAKER;
                                if (old.report_ids == null) {
                                    old.report_ids = new ArrayList<>();
                                }

                                if (old.photo_url == null && sp.photo_url != null) {
                                    old.photo_url = sp.photo_url;
                                }

                                old.report_ids.add(r.id);
                            }
                        }
                    }
                }
            }

            // Moderators are added only when their id is new; entries that already exist keep
            // their role and report_ids.
            for (ProgramInfo p : programs) {
                for (ReportInfo r : p.schedule) {
                    for (ContactInfo moderator : r.moderators) {
                        if (moderator == null) {
                            continue;
                        }

                        ContactInfo old = ids.get(moderator.id);
                        if (old == null) {
                            ids.put(moderator.id, moderator);
                            this.contacts.add(moderator);
                        }
                    }
                }
            }
        }
    }

    public void setOptions(JSONObject options) {
        this.options = new OptionsInfo(options);
    }

    /**
     * Walks programs in order and stamps each visited report with its program's index and title,
     * so the returned report knows where it sits. For example, a match in the third program gets
     * programPosition 2. Returns null when no id matches, after stamping every report.
     */
    public ReportInfo findReportById(int id) {
        synchronized (ConferenceInfo.mStaticLockObj) {
            int progIndex = 0;
            for (ProgramInfo prog : this.programs) {
                for (ReportInfo report : prog.schedule) {
                    report.programPosition = progIndex;
                    report.programTitle = prog.title;
                    if (report.id == id) {
                        return report;
                    }
                }

                progIndex++;
            }
        }

        return null;
    }

    /**
     * True only when a report with this id sits in a program flagged is_personal. The same id in a
     * non-personal program is passed over and the search goes on.
     */
    public boolean isPersonal(int id) {
        synchronized (ConferenceInfo.mStaticLockObj) {
            for (ProgramInfo prog : programs) {
                for (ReportInfo report : prog.schedule) {
                    if (report.id == id && prog.is_personal) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the first poll with a matching id, or null; polls must already be set.
     */
    public PollInfo findPollById(int id) {
        synchronized (ConferenceInfo.mStaticLockObj) {
            PollInfo found = null;
            for (PollInfo p : this.polls) {
                if (p.id == id) {
                    found = p;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Searches in this order: the contact list, then speakers in program schedules, then news
     * authors and their comment authors. Returns the first match. It takes no lock, and news must
     * be set.
     */
    public ContactInfo findContactById(int id) {
        for (ContactInfo contact : this.contacts) {
            if (contact.id == id) {
                return contact;
            }
        }

        for (ProgramInfo prog : this.programs) {
            for (ReportInfo report : prog.schedule) {
                if (report.speaker_info == null) {
                    continue;
                }

                for (ContactInfo speaker : report.speaker_info) {
                    if (speaker.id == id) {
                        return speaker;
                    }
                }
            }
        }

        for (News item : news) {
            if (item.author_contact != null && item.author_contact.id == id) {
                return item.author_contact;
            }

            for (NewsComment comment : item.comments) {
                if (comment.author_contact != null && comment.author_contact.id == id) {
                    return comment.author_contact;
                }
            }
        }

        return null;
    }

    public News findNewsById(int id) {
        for (News record : news) {
            if (record.id == id) {
                return record;
            }
        }

        return null;
    }

    /**
     * False when options are absent; otherwise options decide for this report and user.
     */
    public boolean isQuestionsAvailable(int reportId, int userId) {
        return options != null && options.questionAllowed(reportId, userId);
    }

    /**
     * Always returns 0.
     */
    public int getThemeId() {
        return 0;
    }

    /**
     * With no options, presentations count as available. Otherwise the result is true only if the
     * report exists and at least one of its presentations is allowed by options. Once result turns
     * true it stays true, because the first check needs !result. For example, presentation A
     * blocked then B allowed gives false, then true. No report, or no presentations, gives false.
     */
    public boolean isPresentationAvailable(int reportId) {
        boolean result = true;

        if (!IGNORE_OPTIONS) {
            if (options == null) {
                return true;
            }

            ReportInfo report = findReportById(reportId);

            result = false;
            if (report != null && report.presentation != null) {
                for (PresentationInfo pres : report.presentation) {
                    if (!result && !options.presentationAvailable(reportId, pres.id)) {
                        result = false;
                        continue;
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * True when options are absent and false when polls are not loaded; otherwise true if any poll
     * points at this report.
     */
    public boolean pollAvailable(int reportId) {
        if (!IGNORE_OPTIONS) {
            if (options == null) {
                return true;
            }

            if (polls == null) {
                return false;
            }

            for (PollInfo poll : polls) {
                if (poll.report_id == reportId) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public interface MessageUpdatesListener {
        void newMessagesArrived();
    }

    /**
     * Called by notifyNewMessages in the order listeners subscribed; it is a plain ArrayList with
     * no lock.
     */
    ArrayList<MessageUpdatesListener> messList = new ArrayList<>();

    public void notifyNewMessages() {
        for (MessageUpdatesListener l : messList) {
            l.newMessagesArrived();
        }
    }

    // exclude experts and myself
    public ArrayList<ContactInfo> nonSpeakerContacts(int myId) {
        // getExperts already leaves out the logged-in user. Contacts with any speaker id are
        // dropped below, as is myId.
        List<ContactInfo> speakers = getExperts();

        HashSet<Integer> speakerIds = new HashSet<>();
        for (ContactInfo s : speakers) {
            speakerIds.add(s.id);
        }

        ArrayList<ContactInfo> out = new ArrayList<>();
        for (ContactInfo c : contacts) {
            if (!speakerIds.contains(c.id) && c.id != myId) {
                out.add(c);
            }
        }

        return out;
    }

    /**
     * Keeps every contact except myId. A contact whose workgroup text contains "Эксперт" is kept
     * only if the logged-in user's workgroup also contains it, or if the contact speaks at some
     * report. me comes from EventApplication.
     */
    public ArrayList<ContactInfo> chatContacts(int myId) {
        ContactInfo me = EventApplication.getInstance().getUserInfo().me;

        HashSet<Integer> speakerIds = new HashSet<>();
        for (ProgramInfo program : programs) {
            for (ReportInfo report : program.schedule) {
                if (report.speaker_info != null) {
                    for (ContactInfo c : report.speaker_info) {
                        speakerIds.add(c.id);
                    }
                }
            }
        }

        ArrayList<ContactInfo> out = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            if (contact.id != myId) {
                if (!contact.getMyWorkgroup().contains("Эксперт") ||
                        (me.getMyWorkgroup() != null && me.getMyWorkgroup().contains("Эксперт")) ||
                        speakerIds.contains(contact.id)) {
                    out.add(contact);
                }
            }
        }

        return out;
    }

    /**
     * Inserts at index 0, so records added one at a time stay newest first.
     */
    public void addPrmHistory(PrmHistory record) {
        if (this.prm_history == null) {
            this.prm_history = new ArrayList<>();
        }

        this.prm_history.add(0, record);
    }

    /**
     * Returns a new list in stored order, which is empty when there is no history.
     */
    public List<PrmHistory> getPrmHistory(int report_id) {
        ArrayList<PrmHistory> out = new ArrayList<>();
        if (this.prm_history != null) {
            for (PrmHistory item : this.prm_history) {
                if (item.report_id == report_id) {
                    out.add(item);
                }
            }
        }

        return out;
    }

    /**
     * Copies notes and date into every stored entry with the same id. A record with no match is
     * ignored, not added.
     */
    public void replacePrmHistory(PrmHistory record) {
        if (prm_history != null) {
            for (PrmHistory item : prm_history) {
                if (item.id == record.id) {
                    item.notes = record.notes;
                    item.date = record.date;
                }
            }
        }
    }

    /**
     * Needs both the version and the app_type "android" to match; returns the first such entry or
     * null.
     */
    public ReleaseNotes findNotes(String version) {
        if (release_notes != null) {
            for(ReleaseNotes notes : release_notes) {
                if (notes.version.equals(version) && notes.app_type.equals("android")) {
                    return notes;
                }
            }
        }

        return null;
    }

    public Feedback findFeedbackById(int feedback_id) {
        if (this.feedback != null) {
            for(Feedback feedback : this.feedback) {
                if (feedback.id == feedback_id) {
                    return feedback;
                }
            }
        }

        return null;
    }

    public void subscribeToMessageUpdates(MessageUpdatesListener l) {
        messList.add(l);
    }

    public void unsubscribeToMessageUpdates(MessageUpdatesListener l) {
        messList.remove(l);
    }

    /**
     * Returns contacts who appear as a speaker in any report, leaving out the logged-in user from
     * EventApplication. Only entries in contacts are returned, so speakers show up after
     * setContacts has merged them.
     */
    public List<ContactInfo> getExperts() {
        ContactInfo me = EventApplication.getInstance().getUserInfo().me;
        HashSet<Integer> speakerIds = new HashSet<>();
        for (ProgramInfo program : programs) {
            for (ReportInfo report : program.schedule) {
                if (report.speaker_info != null) {
                    for (ContactInfo c : report.speaker_info) {
                        speakerIds.add(c.id);
                    }
                }
            }
        }

        ArrayList<ContactInfo> out = new ArrayList<>();
        for (ContactInfo contact : contacts) {
            if (contact.id != me.id) {
                if (speakerIds.contains(contact.id)) {
                    out.add(contact);
                }
            }
        }

        return out;
    }

    /**
     * Returns the reports where userId speaks, once per report id even if the report is listed
     * twice. They are sorted by date, then start_time, using compareTo. If any of those four
     * values is null the pair compares as equal, and since Collections.sort is stable such reports
     * keep their relative order.
     */
    public List<ReportInfo> getExpertEvents(int userId) {
        List<ReportInfo> list = new ArrayList<>();
        HashSet<Integer> used_reports = new HashSet<>();

        for(ProgramInfo program : this.programs) {
            for(ReportInfo report : program.schedule) {
                for(ContactInfo reporter : report.speaker_info) {
                    if (reporter.id == userId && !used_reports.contains(report.id)) {
                        list.add(report);
                        used_reports.add(report.id);
                    }
                }
            }
        }

        Collections.sort(list, new Comparator<ReportInfo>() {
            @Override
            public int compare(ReportInfo lhs, ReportInfo rhs) {
                int result = 0;
                if (lhs.date != null && rhs.date != null && lhs.start_time != null && rhs.start_time != null) {
                    result = lhs.date.compareTo(rhs.date);
                    if (result == 0) {
                        result = lhs.start_time.compareTo(rhs.start_time);
                    }
                }

                return result;
            }
        });

        return list;
    }

    /**
     * Sets is_read on news whose id is in DbHelper's read list. It never clears the flag, so
     * earlier flags stay.
     */
    public void markNewsRead(Context context) {
        ArrayList<Integer> ids = DbHelper.getReadNews(context);
        for(News record : news) {
            if (ids.contains(record.id)) {
                record.is_read = true;
            }
        }
    }

    /**
     * Counts news with is_read false; stored reads count only after markNewsRead has run.
     */
    public int getUnreadNewsCount() {
        int count = 0;
        for(News record : news) {
            if (!record.is_read) {
                count++;
            }
        }

        return count;
    }

}
