/*
 * Holds one on/off flag per app section, tab or profile attribute, read from JSON through Jackson
 * under the exact snake_case field names. Callers read a flag through its getter, and each getter
 * passes the stored value through applyModification, the one place where every flag can be forced
 * off at once. The fields are public, so code that reads them directly skips that override.
 */
package ru.telrenor.exhibition.event.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentVisibility extends BaseModel {
	
	/**
	 * The switch every getter shares through applyModification. While false, stored flags pass
	 * through unchanged; set true, every getter returns false whatever the JSON said. It is final
	 * and not a JSON property, so only a code change alters it.
	 */
	private final boolean TEST_MODIFICATOR = false;
	
	@JsonProperty public boolean profile;
	@JsonProperty public boolean news;
	@JsonProperty public boolean program;
	@JsonProperty public boolean program_experts;
	@JsonProperty public boolean program_materials;
	@JsonProperty public boolean program_notes;
	@JsonProperty public boolean program_marks;
	@JsonProperty public boolean users;
	@JsonProperty public boolean users_profile;
	@JsonProperty public boolean users_filter;
	@JsonProperty public boolean experts;
	@JsonProperty public boolean polls;
	@JsonProperty public boolean maps;
	@JsonProperty public boolean notes;
	@JsonProperty public boolean help;
	@JsonProperty public boolean help_faq;
	@JsonProperty public boolean help_questions;
	@JsonProperty public boolean notifications;
	@JsonProperty public boolean chats;
	@JsonProperty public boolean update_info;
	@JsonProperty public boolean attr_role;
	@JsonProperty public boolean attr_ug;
	@JsonProperty public boolean attr_phone;
	@JsonProperty public boolean attr_email;
	@JsonProperty public boolean attr_wg;
	@JsonProperty public boolean contacts;
	@JsonProperty public boolean about_page;
	@JsonProperty public boolean partners;
	@JsonProperty public boolean rating;
	
	/**
	 * Posting, liking and commenting on news each have their own flag beside the news section
	 * flag. No getter combines them.
	 */
	@JsonProperty public boolean news_post;
	@JsonProperty public boolean news_like;
	@JsonProperty public boolean news_comment;
	
	@JsonProperty public boolean report_registration;
	@JsonProperty public boolean materials;
	
	@JsonProperty public boolean user_filter_wg;
	
	public ContentVisibility() {
    }

    /**
     * Passes the raw JSON text to BaseModel; this class adds no parsing of its own.
     */
    public ContentVisibility(String jsonString) {
    	super(jsonString);
    }

    /**
     * Every getter has this shape: a camelCase name, a snake_case field, and the result passed
     * through applyModification. A new flag needs its field and a matching getter written the same
     * way.
     */
    public boolean getProfile(){
    	return applyModification(profile);
    }

    public boolean getNews(){
    	return applyModification(news);
    }

    public boolean getProgram(){
    	return applyModification(program);
    }
    
    public boolean getProgramExperts(){
    	return applyModification(program_experts);
    }

    public boolean getProgramMaterials(){
    	return applyModification(program_materials);
    }
    
    public boolean getProgramNotes(){
    	return applyModification(program_notes);
    }
    
    public boolean getProgramMarks(){
    	return applyModification(program_marks);
    }

    public boolean getUsers(){
    	return applyModification(users);
    }
    
    public boolean getUsersProfile(){
    	return applyModification(users_profile);
    }

    public boolean getUsersFilter(){
    	return applyModification(users_filter);
    }

    public boolean getExperts(){
    	return applyModification(experts);
    }

    public boolean getPolls(){
    	return applyModification(polls);
    }

    public boolean getMaps(){
    	return applyModification(maps);
    }

    public boolean getNotes(){
    	return applyModification(notes);
    }

    public boolean getHelp(){
    	return applyModification(help);
    }

    public boolean getHelpFaq(){
    	return applyModification(help_faq);
    }

    public boolean getHelpQuestions(){
    	return applyModification(help_questions);
    }

    public boolean getNotifications(){
    	return applyModification(notifications);
    }

    public boolean getChats(){
    	return applyModification(chats);
    }

    public boolean getUpdateInfo(){
    	return applyModification(update_info);
    }

    public boolean getAttrRole(){
    	return applyModification(attr_role);
    }

    public boolean getAttrWg(){
    	return applyModification(attr_wg);
    }

    public boolean getAttrUg(){
    	return applyModification(attr_ug);
    }

    public boolean getAttrPhone(){
    	return applyModification(attr_phone);
    }

    public boolean getAttrEmail(){
    	return applyModification(attr_email);
    }

    public boolean getContacts(){
    	return applyModification(contacts);
    }

    public boolean getAboutPage(){
    	return applyModification(about_page);
    }
    
    public boolean getPartners(){
    	return applyModification(partners);
    }
    
    public boolean getMaterials(){
    	return applyModification(materials);
    }
    
    public boolean getReportRegistration(){
    	return applyModification(report_registration);
    }
    
    public boolean getNewsPost(){
    	return applyModification(news_post);
    }
    
    public boolean getNewsLike(){
    	return applyModification(news_like);
    }
    
    public boolean getNewsComment(){
    	return applyModification(news_comment);
    }
    
    public boolean getUserFilterWg(){
    	return applyModification(user_filter_wg);
    }
    
    /**
     * Returns info unchanged while TEST_MODIFICATOR is false, so getNews() with news = true gives
     * true; with the switch set to true, the same call gives false.
     */
    private boolean applyModification(boolean info){
    	return TEST_MODIFICATOR ? false: info;
    }

	public boolean getRating() {
		return applyModification(rating);
	}
}
