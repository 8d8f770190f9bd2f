/*
 * Describes one person at the conference: name, job and company details with per-field show_
 * flags, role, workgroups, linked report ids and a starred flag. It can be built empty, from a
 * JSON string through BaseModel with the role parsed again, or field by field from a JSONObject
 * with defaults for missing keys. Helper methods format names and addresses, cache the joined
 * workgroup text, and check the role and the company email.
 */
package ru.telrenor.exhibition.event.model;

import android.text.TextUtils;
import android.util.Patterns;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends BaseModel {
    @JsonProperty
    public int id;

    @JsonProperty
    public String first_name;

    @JsonProperty
    public String middle_name;

    @JsonProperty
    public String last_name;

    @JsonProperty
    public String job_title;

    @JsonProperty
    public String company_name;

    @JsonProperty
    public String contact_email;

    @JsonProperty
    public String contact_phone;

    /**
     * Not annotated; only the JSONObject constructor sets it.
     */
    public String name;

    @JsonProperty
    public String about;

    @JsonProperty
    public String photo_url;

    @JsonProperty
    public String qrcode;

    @JsonProperty
    public String facebook_uid;

    @JsonProperty
    public String site;

    @JsonProperty
    public boolean show_email;

    @JsonProperty
    public boolean show_site;

    @JsonProperty
    public boolean show_phone;

    @JsonProperty
    public boolean allow_chat;

    @JsonProperty
    public boolean app_installed;

    @JsonProperty
    public boolean show_job_title;

    @JsonProperty
    public String division;

    @JsonProperty
    public boolean show_division;

    @JsonProperty
    public boolean show_company_name;

    @JsonProperty
    public String company_profile;

    @JsonProperty
    public boolean show_company_profile;

    @JsonProperty
    public String company_phone;

    @JsonProperty
    public boolean show_company_phone;

    @JsonProperty
    public String company_email;

    @JsonProperty
    public boolean show_company_email;

    @JsonProperty
    public String company_address;

    @JsonProperty
    public String company_zip;

    @JsonProperty
    public String company_city;

    @JsonProperty
    public String company_country;

    @JsonProperty
    public boolean show_company_address;

    @JsonProperty
    public String company_logo_url;

    @JsonProperty
    public String company_big_logo_url;

    @JsonProperty
    public int score;

    @JsonProperty
    public String my_team;

    @JsonProperty("role")
    @JsonDeserialize(using = UserRoleDeserializer.class)
    public UserRole role;


    @JsonProperty
    public String[] workgroups;

    /**
     * Cache for getMyWorkgroup, where null means not yet computed.
     */
    private String m_wgroup = null;

    /**
     * Set together with m_wgroup by getMyWorkgroup.
     */
    public String group_names;

    /**
     * ConferenceInfo.setContacts appends the ids of reports this person speaks at.
     */
    @JsonProperty
    public ArrayList<Integer> report_ids;

    @JsonProperty
    public boolean starred;

    public ContactInfo() {

    }

    /**
     * BaseModel fills the fields from the string, then role is parsed again from the "role" key
     * via UserRole.parse. A JSONException is swallowed, leaving role as super set it.
     */
    public ContactInfo(String json) {
        super(json);
        try {
            JSONObject userJson = new JSONObject(json);
            role = UserRole.parse(userJson.optString("role"));
        } catch (JSONException e) {

        }

    }

    /**
     * Reads each key with a default: strings become "", booleans false and ints 0. photo_url is
     * the exception, as noted below.
     */
    public ContactInfo(JSONObject data) {
        super();
        id = data.optInt("id");
        first_name = data.optString("first_name", "");
        middle_name = data.optString("middle_name", "");
        last_name = data.optString("last_name", "");

        job_title = data.optString("job_title", "");
        company_name = data.optString("company_name", "");
        contact_email = data.optString("contact_email", "");
        contact_phone = data.optString("contact_phone", "");
        // First name, a space, then middle name; for example, first "A" and middle "" give "A "
        // with a trailing space.
        name = first_name + " " + middle_name;
        about = data.optString("about", "");
        // Defaults to null rather than "", so a missing photo stays null and
        // ConferenceInfo.setContacts can fill it from a speaker entry.
        photo_url = data.optString("photo_url", null);
        qrcode = data.optString("qrcode", "");
        facebook_uid = data.optString("facebook_uid", "");
        site = data.optString("site", "");
        show_email = data.optBoolean("show_email", false);
        show_site = data.optBoolean("show_site", false);
        show_phone = data.optBoolean("show_phone", false);
        allow_chat = data.optBoolean("allow_chat", false);
        app_installed = data.optBoolean("app_installed", false);
        show_job_title = data.optBoolean("show_job_title", false);
        division = data.optString("division", "");
        show_division = data.optBoolean("show_division", false);

        show_company_name = data.optBoolean("show_company_name", false);
        company_profile = data.optString("company_profile", "");
        show_company_profile = data.optBoolean("show_company_profile", false);
        company_phone = data.optString("company_phone", "");

        show_company_phone = data.optBoolean("show_company_phone", false);
        company_email = data.optString("company_email", "");
        show_company_email = data.optBoolean("show_company_email", false);
        company_address = data.optString("company_address", "");
        company_zip = data.optString("company_zip", "");
        company_city = data.optString("company_city", "");
        company_country = data.optString("company_country", "");
        show_company_address = data.optBoolean("show_company_address", false);
        company_logo_url = data.optString("company_logo_url", "");
        company_big_logo_url = data.optString("company_big_logo_url", "");
        score = data.optInt("score", 0);

        my_team = data.optString("my_team");

        role = UserRole.parse(data.optString("role"));
        // Turns a literal "null" text value into an empty string.
        if ("null".equals(about))
            about = "";

        // A missing array becomes empty, so workgroups is never null after this constructor.
        JSONArray jsonWgroups = data.optJSONArray("workgroups");
        if (jsonWgroups == null) {
            jsonWgroups = new JSONArray();
        }

        workgroups = new String[jsonWgroups.length()];
        for (int i = 0; i < jsonWgroups.length(); i++) {
            workgroups[i] = jsonWgroups.optString(i);
        }

        // Called here to fill group_names and the cache right away.
        getMyWorkgroup();

        // Always a list here, left empty when the key is missing.
        report_ids = new ArrayList<>();
        JSONArray reports = data.optJSONArray("report_ids");
        if (reports != null) {
            for (int i = 0; i < reports.length(); i++) {
                report_ids.add(reports.optInt(i));
            }
        }

        starred = data.optBoolean("starred", false);

    }

    /**
     * Last name, then first name after one space, trimmed. For example, last null and first "A"
     * give "A"; both null give "".
     */
    public String getFullName() {
        return ((last_name == null ? "" : last_name) + (first_name == null ? "" : (" " + first_name))).trim();
    }

    /**
     * Joins workgroups with ", " on the first call and caches the result, so later changes to
     * workgroups are not reflected. An empty array caches "", which counts as computed.
     */
    public String getMyWorkgroup() {
        if (m_wgroup == null) {
            group_names = TextUtils.join(", ", workgroups);
            m_wgroup = group_names;
        }
        return m_wgroup;
    }

    /**
     * True when role is null or UserRole.GUEST.
     */
    public boolean isGuest() {
        return (role == null || "".equals(role) || "guest".equals(role) || UserRole.GUEST == role);
    }

    public boolean hasFacebookUid() {
        return facebook_uid != null && !"".equals(facebook_uid);
    }

    /**
     * Joins zip, country, city and address in that order with ", ", skipping null, the text "null"
     * and empty values. For example, zip "Z", country null and city "C" give "Z, C".
     */
    public String getFullCompanyAddress() {
        String[] items = {company_zip, company_country, company_city, company_address};

        ArrayList<String> buffer = new ArrayList<>();
        for(String item : items) {
            if (item != null && !"null".equals(item)) {
                if (item.length() != 0) {
                    buffer.add(item);
                }
            }
        }

        return TextUtils.join(", ", buffer);
    }

    /**
     * Appends the company in parentheses unless it is null, empty or the text "null".
     */
    public String getFullNameWithCompany() {
        String name = getFullName();

        if (!"null".equals(company_name) && !TextUtils.isEmpty(company_name)) {
            name += " (" + company_name + ")";
        }

        return name;
    }

    /**
     * Checks company_email, not contact_email, for a full match against Android's EMAIL_ADDRESS
     * pattern; null gives false.
     */
    public boolean emailIsValid() {
        if (company_email == null) {
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(company_email).matches();
    }
}
