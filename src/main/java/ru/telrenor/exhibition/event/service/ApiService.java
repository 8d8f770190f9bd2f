/*
 * Wraps one token-bound ApiHttpClient and exposes the app's server calls in two styles.
 * loadConference and loadUser run blocking GETs through getResponse, build the model objects, and
 * write each raw body to the backups folder. The other actions build a JSONObject and hand it to
 * an ApiRequestTask. Its doInBackground picks GET, multipart POST or plain POST, and each caller's
 * onPostExecute override routes the result to hooks or into the ConferenceInfo and UserInfo held
 * by EventApplication. Backups follow a fixed order: doBackup fills backups, moveBackupToLastGood
 * renames it to last_good plus the token, and the recoverLastBackup methods read those files back.
 */
package ru.telrenor.exhibition.event.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.BaseModel;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ChatMessage;
import ru.telrenor.exhibition.event.model.ConferenceInfo;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.model.JacksonNonBlockingObjectMapperFactory;
import ru.telrenor.exhibition.event.model.PollInfo;
import ru.telrenor.exhibition.event.model.PresentationInfo;
import ru.telrenor.exhibition.event.model.ProgramInfo;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.model.StepFormAnswer;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.model.ViewableLists;
import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.ui.login.LoginActivity;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;
import ru.telrenor.exhibition.event.utils.Utils;

public class ApiService {

	/**
	 * Passed to ExeptionsHandler, DbHelper and ViewableLists; the async tasks use it from their
	 * callbacks long after the call returns.
	 */
	private final Context mContext;
	/**
	 * Goes to the HTTP client and is also part of the last_good directory name, so each token
	 * keeps its own fallback copy of the data.
	 */
	private final String mToken;
	/**
	 * Static, so one lock is shared by every ApiService instance. createViewableLists holds it,
	 * which stops a rebuild from a blocking load and one from a program update from interleaving.
	 */
	static final Object mStaticLockObj = new Object();
	/**
	 * Built once from the token and shared by the blocking getResponse and every ApiRequestTask
	 * this instance starts.
	 */
	private final ApiHttpClient mApiClient;

	public ApiService(Context context, String token) {
		mContext = context;
		mToken = token;
		mApiClient = new ApiHttpClient(token);
	}



	public String getToken() { return mToken; }




	/**
	 * Deletes depth first: children go before the directory that holds them, because a non-empty
	 * directory cannot be removed. Only the result of deleting the top path is returned; failures
	 * on inner entries are ignored. A missing path returns false.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			// listFiles returns null for a plain file or on an I/O error, and then only
			// path.delete is attempted.
			File[] files = path.listFiles();
			if (files != null) {
				for(int i=0; i<files.length; i++) {
					if(files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return( path.delete() );
	}


	/**
	 * Runs eight GETs in a row on the calling thread, each one waiting for the last. eventinfo
	 * must come first because it creates the object that the other sections fill. Any exception in
	 * any step makes the method return null.
	 */
	public ConferenceInfo loadConference() {
		ConferenceInfo result = null;
		try {
			// Collects the raw response bodies under the file names that recoverLastBackupEvent
			// later reads from last_good.
			HashMap<String,String> backupMe = new HashMap<String,String>();

			ApiHttpClient.ApiResponse response = getResponse("eventinfo");
			result = new ConferenceInfo(response.data.getJSONObject("data").toString());
			backupMe.put("eventinfo.json", response.raw_content);
			// Drops the response's reference to the body once it is copied, so only backupMe holds
			// it until doBackup runs.
			response.raw_content = null;


			response = getResponse("options");
			// Options is the only section read with opt plus an instanceof check. A missing or
			// non-object data value leaves the options unset; in the other sections a missing
			// value throws and aborts the whole load.
			Object obj = response.data.opt("data");
			if (obj instanceof JSONObject) {
				result.setOptions((JSONObject) obj);
			}
			backupMe.put("options.json", response.raw_content);
			response.raw_content = null;


			response = getResponse("programs");
			result.setPrograms(response.data.getJSONArray("data"));
			backupMe.put("programs.json", response.raw_content);
			response.raw_content = null;
			// Must follow setPrograms, because createViewableLists reads result.programs.get(0).
			createViewableLists(result);



			response = getResponse("contacts");
			result.setContacts(response.data.getJSONArray("data"));
			backupMe.put("contacts.json", response.raw_content);
			response.raw_content = null;

			response = getResponse("polls");
			result.setPolls(response.data.getJSONArray("data"));
			backupMe.put("polls.json", response.raw_content);
			response.raw_content = null;

			response = getResponse("newsfeed");
			result.setNews(response.data.getJSONArray("data"));
			backupMe.put("newsfeed.json", response.raw_content);
			response.raw_content = null;

			response = getResponse("feedback");
			result.setFeedback(response.data.getJSONArray("data"));
			backupMe.put("feedback.json", response.raw_content);
			response.raw_content = null;

			response = getResponse("user_rating");
			result.setRating(response.data.getJSONObject("data"));
			backupMe.put("user_rating.json", response.raw_content);
			response.raw_content = null;


			// Reached only when all eight requests parsed, so the backups folder is written only
			// from a full, consistent set.
			doBackup(backupMe);

		} catch (Exception ex) {
			Log.e("SBE/ApiService/loadConference", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
			// The partial result is thrown away rather than returned half filled.
			result = null;
		}
		return result;
	}



	/**
	 * Builds the visible lists from the schedule and sessions of the first program only, then
	 * applies favourite and registered status taken from all programs. An empty programs list
	 * throws IndexOutOfBoundsException. The work runs under the static lock.
	 */
	public void createViewableLists(ConferenceInfo result) {
		synchronized (mStaticLockObj) {
			ViewableLists nextList = new ViewableLists(result.programs.get(0).schedule, result.programs.get(0).sessions, false, mContext);
			// On a first load the new lists are attached directly. Otherwise replaceWith fills the
			// existing instance, so objects already holding programsCurrent see the new content
			// without being handed a new reference.
			if (result.programsCurrent == null) {
				result.programsCurrent = nextList;
			} else {
				result.programsCurrent.replaceWith(nextList);
			}
			result.programsCurrent.setFavouriteStatusAs(result.programs, -1);
			result.programsCurrent.setRegisteredStatusAs(result.programs, -2);
		}
	}


	/**
	 * Runs two blocking GETs, userinfo and then chats, and backs them up only if both succeed. Any
	 * exception returns null, and the caller can then fall back to recoverLastBackupUser.
	 */
	public UserInfo loadUser() {
		UserInfo user = null;
		try {
			HashMap<String, String> backupMe = new HashMap<String, String>();
			ApiHttpClient.ApiResponse response = getResponse("userinfo");
			user = new UserInfo(response.data.getJSONObject("data"));
			backupMe.put("userinfo.json", response.raw_content);
			response.raw_content = null;

			response = getResponse("chats");
			user.setChats(response.data.getJSONArray("data"));
			backupMe.put("chats.json", response.raw_content);
			response.raw_content = null;



			doBackup(backupMe);
		} catch (Exception ex) {
			Log.e("SBE/ApiService/loadUser", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
			user = null;
		}
		return user;
	}


    /**
     * Posts a single note with an empty title to email/notes. Hooks run on the main thread in
     * onPostExecute. If building the JSON throws, the error is swallowed and neither hook runs.
     */
    public void sendNotes(int report_id, String text, Runnable successHook, Runnable failureHook) {
        try {
            JSONObject note = new JSONObject();
            note.put("report_id", report_id);
            note.put("text", text);
            note.put("title", "");
            JSONArray notesList = new JSONArray();
            notesList.put(note);

            JSONObject data = new JSONObject();
            data.put("notes", notesList);

            ApiRequestTask task = new ApiRequestTask("POST", "email/notes") {
                @Override
                protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
                    try {
                        super.onPostExecute(apiResponse);
                        // An exception thrown inside successHook lands in the catch below, so
                        // failureHook can run after successHook has already started.
                        if (apiResponse.isSuccess) {
                            successHook.run();
                        } else {
                            failureHook.run();
                        }
                    } catch (Exception ex) {
                        failureHook.run();
                    }

                }
            };

            task.execute(data);
        } catch (Exception ex) {
            // Nothing to do
        }
    }








    /**
     * Posts the mark to a path that holds the report id; for example, reportId 42 gives
     * "reports/42/vote". The hooks are handled the same way as in sendNotes.
     */
    public void evaluateExpertWork(int reportId, int markValue, Runnable successHook, Runnable failureHook) {
		try {
			JSONObject data = new JSONObject();
			data.put("mark", markValue);
			String path = String.format("reports/%d/vote", reportId);

			ApiRequestTask task = new ApiRequestTask("POST", path) {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							successHook.run();
						} else {
							failureHook.run();
						}
					} catch (Exception ex) {
						failureHook.run();
					}

				}
			};

			task.execute(data);
		} catch (Exception ex) {
		}
	}



	/*
	===================================================================================================
	STRUCTURES
	===================================================================================================
	*/

	class ApiRequestTask extends AsyncTask<JSONObject, Void, ApiHttpClient.ApiResponse> {
		/**
		 * Set to false and not read by doInBackground; a multipart request is chosen by
		 * multipartName instead.
		 */
		boolean isMultipart = false;
		/**
		 * Relative API path, appended by the client; some callers pass a leading slash and some do
		 * not.
		 */
		String path = null;
		/**
		 * Compared exactly to "GET", which is case sensitive; any other value sends a POST.
		 */
		String method;
		/**
		 * A non-null value switches the POST to multipart and sends multipartData under this field
		 * name.
		 */
		String multipartName = null;
		File multipartData = null;
		/**
		 * Passed to the client inverted as its token flag, so true sends the request without the
		 * session token.
		 */
		boolean mNoToken = false;


		/**
		 * Each call site creates a new task because an AsyncTask can be executed only once.
		 */
		public ApiRequestTask(String method, String path) {
			this.path = path;
			this.method = method;
		}



		/**
		 * Must be called before execute, since doInBackground reads these fields on the worker
		 * thread.
		 */
		void setMultipart(String name, File data) {
			multipartName = name;
			multipartData = data;
		}

		/**
		 * Runs on the worker thread. A GET ignores params, which is why callers pass null or
		 * nothing. A POST sends params[0], so POST callers must pass exactly one body. Any
		 * exception is logged, reported and replaced by a synthetic status 500 response with body
		 * "{}", so the callbacks receive a response object and not an exception.
		 */
		@Override
		protected ApiHttpClient.ApiResponse doInBackground(JSONObject... params) {
			ApiHttpClient.ApiResponse response;
			try {
				if (method.equals("GET")) {
					response = mApiClient.getRequest(path);
				} else if (multipartName != null) {
					response = mApiClient.postRequest(path, params[0], multipartName, multipartData, !mNoToken);
				} else {
					response = mApiClient.postRequest(path, params[0], !mNoToken);
				}
			} catch (Exception ex) {
				Log.e("SBE/API", "Error", ex);
				ExeptionsHandler.getInstance().handleException(mContext, ex);
				response = new ApiHttpClient.ApiResponse(500, "{}", true);
			}

			return response;
		}

		/**
		 * Adds nothing to the AsyncTask default; the overrides at each call site call super and
		 * then inspect the response.
		 */
		@Override
		protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
			super.onPostExecute(apiResponse);
		}

		/**
		 * Must be set before execute, for the same reason as setMultipart.
		 */
		public void setNoToken(boolean noToken) {
			this.mNoToken = noToken;
		}
	}


	/**
	 * Synchronous GET used only by the blocking loaders; exceptions go straight to the caller's
	 * catch.
	 */
	ApiHttpClient.ApiResponse getResponse(String path) throws Exception {
		return mApiClient.getRequest(path);
	}






























	/*
	===================================================================================================
	ACTIONS
	===================================================================================================
	*/






	/*
	 * Обновление пароля
	 * Data = { mode: change, oldpassw:  , newpassw: , user:  }
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postPasswordChange(String oldPassword, String newPassword, String login,
								   final Runnable successHook,
								   final Runnable failHook) {
		// Sends the password change to the session endpoint with mode "change". The old and new
		// passwords and the login travel as plain JSON fields in the body.
		try {
			JSONObject data = new JSONObject();
			data.put("mode", "change");
			data.put("oldpassw", oldPassword);
			data.put("newpassw", newPassword);
			data.put("user", login);

			ApiRequestTask task = new ApiRequestTask("POST", "session") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							successHook.run();
						} else {
							// A plain Runnable just runs. An ApiResponseRunnable first gets the
							// failed response, so the caller can read the server's error text from
							// it.
							if (failHook instanceof ApiResponseRunnable) ((ApiResponseRunnable) failHook).response = apiResponse;
							failHook.run();
						}
					} catch (Exception ex) {
						// On this exception path the response is not attached, so an
						// ApiResponseRunnable keeps whatever response it held before.
						failHook.run();
					}

				}
			};



			task.execute(data);
		} catch (Exception ex) {
			// Nothing to do
		}
	}



	/**
	 * Posts a question to a report; the report id appears both in the path and in the body.
	 */
	public void postQuestionToReport(int report_id, String text,
									 int speaker_id,
									 boolean anonymous,
									 final Runnable successHook,
									 final Runnable failHook) {
		try {
			JSONObject data = new JSONObject();
			data.putOpt("question", text);
			data.putOpt("report_id", report_id);
			// A speaker_id of 0 means no speaker, and the field is then left out of the body
			// entirely.
			if (speaker_id != 0) {
				data.putOpt("speaker_id", speaker_id);
			}
			data.putOpt("anonymous", anonymous);
			ApiRequestTask task = new ApiRequestTask("POST", "reports/" + report_id + "/question") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							successHook.run();
						} else {
							failHook.run();
						}
					} catch (Exception ex) {
						failHook.run();
					}

				}
			};
			task.execute(data);
		} catch (Exception ex) {
			// Nothing to do
		}

	}







	/*
	 * Администратору
	 * Data = { question: }
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postHelpQuestion(String text) {
		// Fire and forget: no hook runs, and the server's reply is ignored beyond the base
		// onPostExecute.
		try {
			JSONObject data = new JSONObject();
			data.putOpt("question", text);
			new ApiRequestTask("POST", "admin_question").execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Заполнение опроса
	 * Data = { poll_id: #, answers: { question_id : ##, answers: [ ...
	 * variant_id: $, free_text: ! Только для текстовых вопросов данное поле будет
	 * ] } }
	 * заполнено, для остальных вообще отсутстсвует! ]}
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postPollAnswers(JSONObject choices, int poll_id,
								final ApiResponseRunnable successHook,
								final ApiResponseRunnable failHook) {
		// Turns choices, which maps a question id key to its answers value, into an array of
		// objects. For example, {"5":[...], "7":[...]} becomes answers [{question_id:"5",
		// answers:[...]}, {question_id:"7", answers:[...]}]. The question id is sent as the key
		// string, and the entry order follows the JSONObject's key iteration.
		try {
			JSONObject data = new JSONObject();
			data.putOpt("poll_id", poll_id);
			JSONArray multipleAnswers = new JSONArray();
			// The array is attached before it is filled. The object keeps that same array, so the
			// entries added in the loop below are part of the posted body.
			data.putOpt("answers", multipleAnswers);
			for (Iterator<String> iter = choices.keys(); iter.hasNext(); ) {
				String qId = iter.next();
				JSONObject answer = new JSONObject();
				answer.putOpt("question_id", qId);
				answer.putOpt("answers", choices.get(qId));
				multipleAnswers.put(answer);
			}

			ApiRequestTask task = new ApiRequestTask("POST", "polls/" + poll_id) {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						// This override does not call super. Success requires data to be a
						// JSONObject, so a successful status with an array or a missing data value
						// goes to failHook.
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {
							if (successHook != null) {
								successHook.response = apiResponse;
								successHook.run();
							}
						} else if (failHook != null) {
							failHook.response = apiResponse;
							failHook.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postPollAnswers", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						// Unlike the branch above, failHook gets no fresh response here.
						if (failHook != null) {
							failHook.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}










	/*
	 * Отправка заметок о докладах
	 * Data = { notes: [ { report_id: #, text: $, title: $ }, ..., ]}
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postOwnNotes(List<Integer> report_id) {
		// Returns early on an empty list, which also avoids building the condition "WHERE id IN
		// ()".
		if (report_id.size() == 0) {
			return;
		}
		// Builds a SQL condition from the ids. For example, [3, 8] gives " WHERE id IN (3, 8)".
		// Local notes are selected by their id column, and each one is sent with its report_id,
		// title, and its body as text.
		String condition = TextUtils.join(", ", report_id);
		condition = " WHERE id IN (" + condition + ")";
		List<ReportNote> notesList = DbHelper.getOwnNotes(mContext, condition);
		try {
			JSONObject data = new JSONObject();
			JSONArray notes = new JSONArray();
			data.put("notes", notes);
			for (ReportNote note : notesList) {
				JSONObject n = new JSONObject();
				n.put("report_id", note.report_id);
				n.put("title", note.title);
				n.put("text", note.body);
				notes.put(n);
			}

			new ApiRequestTask("POST", "email/notes").execute(data);
		} catch (Exception ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/*
	 * Отправка докладов на почту
	 * Data = { reports: [ { report_id: #, note: $, presentation_id: # }, ..., ]}
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postEmailReports(List<Integer> report_id, List<Integer> prm_id) {
		// Sends one entry per selected presentation of each selected report, plus one entry
		// without a presentation when prm_id contains 0. For example, report 10 with presentations
		// 1 and 2 and prm_id [2, 0] produces {report_id:10, note, presentation_id:2} and
		// {report_id:10, note}. Reports are found by walking every day of the loaded event.
		if (report_id.size() == 0) {
			return;
		}
		String condition = TextUtils.join(", ", report_id);
		// Here the local notes are selected by report_id, so that each can be paired with its
		// report below.
		condition = " WHERE report_id IN (" + condition + ")";
		List<ReportNote> notesList = DbHelper.getOwnNotes(mContext, condition);
		try {
			JSONObject data = new JSONObject();
			JSONArray notes = new JSONArray();
			data.put("reports", notes);
			ArrayList<ProgramInfo> programs = getEventApp().getEventInfo().programs;
			for (ProgramInfo day : programs) {
				for (ReportInfo report : day.schedule) {
					if (!report_id.contains(report.id)) {
						continue;
					}
					// Only the first matching note is used when several share the same report_id.
					ReportNote no = null;
					for (ReportNote note : notesList) {
						if (note.report_id == report.id) {
							no = note;
							break;
						}
					}
					for (PresentationInfo pres : report.presentation) {
						if (!prm_id.contains(pres.id)) {
							continue;
						}
						JSONObject n = new JSONObject();
						n.put("report_id", report.id);
						// org.json removes the key when the value is null, so a report without a
						// local note is sent without a "note" field.
						n.put("note", no == null ? null : no.body);
						n.put("presentation_id", pres.id);
						notes.put(n);
					}
					// A 0 in prm_id asks for the report itself, with no presentation attached.
					if (prm_id.contains(0)) {
						JSONObject n = new JSONObject();
						n.put("report_id", report.id);
						n.put("note", no == null ? null : no.body);
						notes.put(n);
					}
				}
			}

			new ApiRequestTask("POST", "email/reports").execute(data);
		} catch (Exception ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/*
	 * Создание нового чата
	 * Data = { to: # }
	 * Answer = { result: OK, data: { chat_id: # }
	 */
	public void postStartChat(final ChatInfo chat, int contact_id) {
		// Creates a chat with one contact. On success the server data is applied to the same
		// ChatInfo, and any messages it held beforehand are posted under the new id. A failed
		// response runs no callback.
		try {
			JSONObject data = new JSONObject();
			data.putOpt("to", contact_id);
			ApiRequestTask task = new ApiRequestTask("POST", "chats") {
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							// The list is captured before setData so that messages composed
							// locally can be replayed. postChatMessage skips negative ids, so the
							// replay sends nothing unless setData set a non-negative chat.id.
							ArrayList<ChatMessage> oldMessages = chat.messages;
							chat.setData(apiResponse.data.optJSONObject("data"));
							for (ChatMessage message : oldMessages) {
								postChatMessage(chat.id, message);
								chat.messages.add(message);
							}
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postChat", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);

					}
				};
			};
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/**
	 * Same flow as postStartChat, but "to" is an array of every invited contact id and the request
	 * goes to chats/group.
	 */
	public void postStartGroupChat(final ChatInfo chat, List<Integer> contact_ids) {
		try {
			JSONObject data = new JSONObject();
			JSONArray user_ids = new JSONArray();
			for (int id : contact_ids) {
				user_ids.put(id);
			}
			data.putOpt("to", user_ids);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/group") {
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							ArrayList<ChatMessage> oldMessages = chat.messages;
							chat.setData(apiResponse.data.optJSONObject("data"));
							for (ChatMessage message : oldMessages) {
								postChatMessage(chat.id, message);
								chat.messages.add(message);
							}
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postChat", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
					}
				};
			};
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/*
	 * Отправка нового сообщения в чат
	 * Data = { chat_id: #, message: $ }
	 * Answer = { result: OK, data: { message_id: # }
	 */
	public void postChatMessage(int chat_id, final ChatMessage message) {
		// A negative chat_id returns at once with no request. postStartChat and postStartGroupChat
		// call this again once the server has assigned an id.
		if (chat_id < 0) {
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("chat_id", chat_id);
			data.put("message", message.message);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/" + chat_id + "/message") {
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					try {
						super.onPostExecute(apiResponse);
						if (apiResponse.isSuccess) {
							// Stores the server-assigned id on the caller's message object. If
							// data is missing, optJSONObject returns null, and the resulting
							// exception is caught and logged with message.id unchanged.
							message.id = apiResponse.data.optJSONObject("data").optInt("message_id");
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postChatMessage", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
					}
				};
			};
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/*
	 * Приглашение участинка в существующий чат
	 * Data = { chat_id: #, user: # }
	 * Answer = { result: OK }
	 */
	public void postChatInvite(int chat_id, int user_id) {
		// Fire and forget: the chat id is sent both in the path and in the body, and the reply is
		// not inspected.
		try {
			JSONObject data = new JSONObject();
			data.put("chat_id", chat_id);
			data.put("user", user_id);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/" + chat_id + "/invite");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/*
	 * Покинуть чат
	 * Data = { chat_id: # }
	 * Answer = { result: OK }
	 */
	public void postChatLeave(int chat_id) {
		// Fire and forget, like postChatInvite; the local ChatInfo is not changed here.
		try {
			JSONObject data = new JSONObject();
			data.put("chat_id", chat_id);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/" + chat_id + "/leave");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Отметить, что новость прочитана
	 * Data = { news_id: # }
	 * Answer = { result: OK }
	 */
	public void postNewsRead(int news_id) {
		// Fire and forget: only the server is told, and no local news state changes here.
		try {
			JSONObject data = new JSONObject();
			data.put("news_id", news_id);
			ApiRequestTask task = new ApiRequestTask("POST", "news/" + news_id + "/read");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Удалить чат
	 * Data = { chat_id: # }
	 * Answer = { result: OK }
	 */
	public void postChatDelete(int chat_id) {
		// Fire and forget; any local removal of the chat happens elsewhere.
		try {
			JSONObject data = new JSONObject();
			data.put("chat_id", chat_id);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/" + chat_id + "/delete");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Удалить множественные чаты
	 * Data = { chat_ids: # }
	 * Answer = { result: OK }
	 */
	public void postBatchChatDelete(ArrayList<Integer> chat_id) {
		// Copies the ids into a JSON array; an empty list still sends a request with an empty
		// chat_ids array.
		try {
			JSONObject data = new JSONObject();
			JSONArray chat_ids = new JSONArray();
			for (Integer id: chat_id) {
				chat_ids.put(id);
			}

			data.put("chat_ids", chat_ids);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/batch_delete");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Покинуть множественные чаты
	 * Data = { chat_ids: # }
	 * Answer = { result: OK }
	 */
	public void postBatchChatExit(ArrayList<Integer> chat_id) {
		// Same shape as postBatchChatDelete, posted to chats/batch_exit.
		try {
			JSONObject data = new JSONObject();
			JSONArray chat_ids = new JSONArray();
			for (Integer id: chat_id) {
				chat_ids.put(id);
			}

			data.put("chat_ids", chat_ids);
			ApiRequestTask task = new ApiRequestTask("POST", "chats/batch_exit");
			task.execute(data);
		} catch (JSONException ex) {
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/*
	 * Get the chat from server
	 * Answer = { result: OK, data: { " id:, users: [] " } }
	 * The `users` is list containing the user_id of the friend(s) of user
	 */

	public void getUpdateForChat(final ChatInfo chat, final Runnable hook) {
		// Refreshes the given chat in place only when data is an object. notifyNewMessages and the
		// hook run even on a failed response; only an exception stops them.
		ApiRequestTask task = new ApiRequestTask("GET", "chats/"+chat.id) {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess && apiResponse.data.opt("data")  instanceof JSONObject) {
						chat.setData(apiResponse.data.optJSONObject("data"));
					}

					getEventApp().getEventInfo().notifyNewMessages();

					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getChatUpdate", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		// The cast passes a null varargs array. That is fine because the GET branch of
		// doInBackground never reads params.
		task.execute((JSONObject[])null);
	}



	/*
	 * Загрузка cбновленного опроса с сервера
	 * Answer = { data: { poll } }
	 */
	public void getUpdateForPoll(final PollInfo poll, final Runnable hook) {
		// Merges the response into the existing PollInfo instance instead of creating a new one,
		// so views holding this poll see the update. ACCEPT_SINGLE_VALUE_AS_ARRAY lets a single
		// value stand where a list is expected and reads it as a one-element list.
		ApiRequestTask task = new ApiRequestTask("GET", "polls/"+poll.id) {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						ObjectMapper mapper = JacksonNonBlockingObjectMapperFactory.getObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
						ObjectReader reader = mapper.readerForUpdating(poll);
						// A missing data value makes opt return null and this line throw; the
						// exception is caught and the hook is then skipped.
						reader.readValue(apiResponse.data.opt("data").toString());
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getPollUpdate", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}


	/*
	 * Загрузка обновленного списка options с сервера
	 * Answer = { data: { } }
	 */
	public void getUpdateForOptions(final Runnable hook) {
		// Replaces the shared event options only when data is an object; the hook runs on success
		// and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "options") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {
						getEventApp().getEventInfo().setOptions(apiResponse.data.optJSONObject("data"));
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForOptions", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}






	/*
	 *Personal Program
	 */
	public void postPersonalReports(ArrayList<Integer> reports, final Runnable hookOnSuccess, final Runnable hookOnFail) {
		// Posts the full list of personal report ids. Success needs data to be an object, and a
		// null hook is skipped. Here super runs outside the try.
		try {
			JSONObject data = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			data.put("reports", jsonArray);
			for (int id : reports){
				jsonArray.put(id);
			}
			ApiRequestTask task = new ApiRequestTask("POST", "myprg") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postPersonalReports", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postPersonalReports", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}






	/*
	 * Загрузка обновленной программы
	 * Answer = { data: { events } }
	 */
	public void getUpdateForPrograms(final Runnable hook) {
		// Replaces the event's programs, then rebuilds programsCurrent in place under the static
		// lock so existing holders of it see the new schedule. The hook runs even if the request
		// failed.
		ApiRequestTask task = new ApiRequestTask("GET", "programs") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						getEventApp().getEventInfo().setPrograms(apiResponse.data.optJSONArray("data"));
						createViewableLists(getEventApp().getEventInfo());
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForPrograms", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}



	/*
	 * Загрузка обновленной персональной программы
	 * Answer = { data: { events } }
	 */
	public void getUpdateForMyPrograms(final Runnable hook) {
		// Reads data into a list of ProgramInfo through a TypeReference, whose anonymous subclass
		// keeps the generic element type that erasure would otherwise lose. Only the favourite
		// status of the existing programsCurrent is updated from that list.
		ApiRequestTask task = new ApiRequestTask("GET", "my_program") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						TypeReference<ArrayList<ProgramInfo>> t = new TypeReference<ArrayList<ProgramInfo>>(){};
						ArrayList<ProgramInfo> newList = BaseModel.stringToObject(apiResponse.data.optJSONObject("data").toString(),t);
						ConferenceInfo info = getEventApp().getEventInfo();
						info.programsCurrent.setFavouriteStatusAs(newList, -1);
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForPrograms", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}



	/*
	 * Загрузка обновленного списка polls с сервера
	 * Answer = { data: { polls } }
	 */
	public void getUpdateForPolls(final Runnable hook) {
		// Replaces the shared poll list on success; the hook runs on success and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "polls") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						getEventApp().getEventInfo().setPolls(apiResponse.data.optJSONArray("data"));
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForPolls", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}


	/*
	 * Загрузка обновленного списка новостей с сервера
	 * Answer = { data: { news } }
	 */
	public void getUpdateForNews(final Runnable hook) {
		// Replaces the shared news list on success; the hook runs on success and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "newsfeed") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						getEventApp().getEventInfo().setNews(apiResponse.data.optJSONArray("data"));
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForPolls", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}


	/*
	 * Загрузка обновленного списка обратная связь с сервера
	 * Answer = { data: { feedback } }
	 */
	public void getUpdateForFeedback(final Runnable hook) {
		// Replaces the shared feedback list on success; the hook runs on success and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "feedback") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						getEventApp().getEventInfo().setFeedback(apiResponse.data.optJSONArray("data"));
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForFeedback", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}



	/*
	 * Загрузка обновленного списка контактов с сервера
	 * Answer = { data: { contacts } }
	 */
	public void getUpdateForContacts(final Runnable hook) {
		// Replaces the shared contact list on success; the hook runs on success and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "contacts") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						getEventApp().getEventInfo().setContacts(apiResponse.data.optJSONArray("data"));
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForContacts", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}


	/*
	 * Загрузка обновленного userinfo с сервера
	 * Answer = { data: { userinfo } }
	 */
	public void getUpdateForUserInfo(final Runnable hook) {
		// Updates the existing UserInfo in place and then signals new messages, since the user
		// data can change the unread state. The hook runs on success and on failure.
		ApiRequestTask task = new ApiRequestTask("GET", "userinfo") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess) {
						JSONObject userJson = apiResponse.data.optJSONObject("data");
						getEventApp().getUserInfo().updateFromJson(userJson);
						getEventApp().getEventInfo().notifyNewMessages();
					}
					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getUpdateForUserinfo", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}

	/**
	 * Every update writes through this application singleton, so all these methods share one
	 * ConferenceInfo and one UserInfo.
	 */
	EventApplication getEventApp()
	{
		return (EventApplication.getInstance());
	}












	/*
	 * BACKUPS
	 */

	void saveStringToFile(String filename, String contents) throws Exception {
		// Creates the backups directory under the app's external files directory if it is missing.
		// The file is overwritten with the UTF-8 bytes of contents, and the stream is closed in
		// finally even when the write fails.
		File s = new File(getEventApp().getExternalFilesDir(null), "backups");
		s.mkdirs();
		File f = new File(getEventApp().getExternalFilesDir(null),"backups/"+filename);
		FileOutputStream fs = new FileOutputStream(f);
		try {
			fs.write(contents.getBytes("UTF-8"));
		} finally {
			fs.close();
		}
	}
	/**
	 * The name is resolved against the external files directory itself, not against backups;
	 * callers pass paths such as "last_good<token>/programs.json". A missing file throws from the
	 * constructor below, which sits outside the try. Read errors inside the try are swallowed and
	 * return null.
	 */
	String readStringFromFile(String filename) throws Exception {
		String buffer = null;
		File f = new File(getEventApp().getExternalFilesDir(null),filename);
		FileInputStream fl = new FileInputStream(f);
		try {
			Reader reader = new BufferedReader(new InputStreamReader(fl,"UTF-8"));
			StringBuilder builder = new StringBuilder();
			char[] buf = new char[8192];
			int r=0;
			// Reads in chunks of 8192 chars until read returns -1. Only the r chars actually
			// filled are appended, so the last, shorter chunk is not padded.
			while( (r=reader.read(buf,0,buf.length))>0 ) {
				builder.append(buf,0,r);
			}
			buffer = builder.toString();
		} catch (Exception ex) {
			// nothing
		} finally {
			fl.close();
		}
		return( buffer );
	}

	/**
	 * Saves each entry on its own, so one failed write is printed and the remaining files are
	 * still written. HashMap iteration order is unspecified, so the files are written in no
	 * particular order.
	 */
	void doBackup(HashMap<String,String> data) {
		for (Map.Entry<String,String> row : data.entrySet()) {
			try {
				saveStringToFile(row.getKey(), row.getValue());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Call after a successful load has filled backups. The previous last_good directory for this
	 * token is deleted first, then backups is renamed into its place, and the next
	 * saveStringToFile recreates backups. If backups does not exist, the old copy is still deleted
	 * and renameTo returns false, which is not checked.
	 */
	public void moveBackupToLastGood() {
		Log.e("SBE/MoveToLast", "Start");
		try {
			File oldFiles = new File(getEventApp().getExternalFilesDir(null), "backups");
			File oldLastFiles = new File(getEventApp().getExternalFilesDir(null), "last_good"+mToken);
			if (oldLastFiles.exists()) {
				deleteDirectory(oldLastFiles);
			}
			oldFiles.renameTo(oldLastFiles);
		} catch( Exception ex ) {
			Log.e("SBE/MoveToLast", "Move Error", ex);
		}
	}


	/**
	 * Rebuilds the user from the two files loadUser backed up. userinfo is read with
	 * optJSONObject, while a missing file or invalid JSON throws to the caller.
	 */
	public UserInfo recoverLastBackupUser() throws Exception {
		JSONObject x = new JSONObject(readStringFromFile("last_good"+mToken+"/userinfo.json"));
		UserInfo result = new UserInfo(x.optJSONObject("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/chats.json"));
		result.setChats(x.optJSONArray("data"));
		return( result );
	}

	/**
	 * Reads the same eight files that loadConference backs up, in the same order. Missing keys
	 * throw through getJSONObject and getJSONArray, except options, which uses optJSONObject.
	 * programsCurrent is created directly, without the lock, because the result is a new object
	 * that no one else holds yet.
	 */
	public ConferenceInfo recoverLastBackupEvent() throws Exception {
		JSONObject x = new JSONObject(readStringFromFile("last_good"+mToken+"/eventinfo.json"));
		ConferenceInfo result = new ConferenceInfo(x.getJSONObject("data").toString());
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/options.json"));
		result.setOptions(x.optJSONObject("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/programs.json"));
		result.setPrograms(x.getJSONArray("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/contacts.json"));
		result.setContacts(x.getJSONArray("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/polls.json"));
		result.setPolls(x.getJSONArray("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/newsfeed.json"));
		result.setNews(x.getJSONArray("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/feedback.json"));
		result.setFeedback(x.getJSONArray("data"));
		x = new JSONObject(readStringFromFile("last_good"+mToken+"/user_rating.json"));
		result.setRating(x.getJSONObject("data"));
		// An empty programs list throws IndexOutOfBoundsException here, as it does in
		// createViewableLists.
		result.programsCurrent = new ViewableLists(result.programs.get(0).schedule, result.programs.get(0).sessions, false, mContext);
		result.programsCurrent.setFavouriteStatusAs(result.programs, -1);
		result.programsCurrent.setRegisteredStatusAs(result.programs, -2);
		return( result );
	}


	/*
	 * User Registration
	 * Data = { firstname: $, lastname: $, email: $, .... }
	 * Answer = { result: OK | { error_text: ... } }
	 */
	public void postRegistration(ContactInfo user, File photo, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// Maps the profile to form fields. Each show_ flag is inverted into a hide_ field, so
		// show_email true sends hide_email false. The secret is the md5 of first name, last name,
		// email and a fixed string joined with no separators.
		try {
			JSONObject data = new JSONObject();
			data.put("mode", "form");
			data.put("first_name", user.first_name);
			data.put("last_name", user.last_name);
			data.put("middle_name", user.middle_name);
			data.put("job", user.job_title);
			data.put("company", user.company_name);
			data.put("about", user.about);
			data.put("email", user.contact_email);
			data.put("phone", user.contact_phone);
			data.put("site", user.site);
			data.put("hide_email", !user.show_email);
			data.put("hide_phone", !user.show_phone);
			data.put("hide_site", !user.show_site);
			data.put("allow_chat", user.allow_chat);
			data.put("hide_job_title", !user.show_job_title);
			data.put("division", user.division);
			data.put("hide_division", !user.show_division);
			data.put("hide_company_name", !user.show_company_name);
			data.put("company_profile", user.company_profile);
			data.put("hide_company_profile", !user.show_company_profile);
			data.put("company_phone", user.company_phone);
			data.put("hide_company_phone", !user.show_company_phone);
			data.put("company_email", user.company_email);
			data.put("hide_company_email", !user.show_company_email);
			data.put("company_address", user.company_address);
			data.put("company_zip", user.company_zip);
			data.put("company_city", user.company_city);
			data.put("company_country", user.company_country);
			data.put("hide_company_address", !user.show_company_address);
			data.put("secret", md5(user.first_name + user.last_name + user.contact_email + "REGISTRATION_SALT_PLACEHOLDER"));
			data.put("app_type", "android/fcm");
			// putOpt skips null values, so a missing device id or FCM token leaves that key out
			// rather than failing.
			data.putOpt("device_token", LoginActivity.uuid(getEventApp().getApplicationContext()));
			DisplayMetrics dm = getEventApp().getResources().getDisplayMetrics();
			// Gives a single line such as "<id> <release> <device> WxH:1080x1920@420", built from
			// Build fields and the display metrics in pixels and dpi.
			data.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE
					+ " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);
			data.putOpt("fcm_token", FirebaseInstanceId.getInstance().getToken());



			// Asks the server to remove the photo only when the user has no stored photo URL and
			// no new file is given.
			if (user.photo_url == null && photo == null) {
				data.put("delete_photo", true);
			}
			ApiRequestTask task = new ApiRequestTask("POST", "register") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postUserRegistration", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			// Guests register without the session token; only a non-null photo turns the request
			// into a multipart upload with field "photo".
			task.setNoToken(user.isGuest());
			if (photo != null) {
				task.setMultipart("photo", photo);
			}
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postUserRegistration", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}

	}

	/**
	 * Registers from a social profile with mode "fb". optString returns an empty string for
	 * missing keys, so a profile without an email still gets a secret, computed over the empty
	 * value. The photo URL is built from the profile id.
	 */
	public void postFacebookRegistration(JSONObject profile, boolean isGuest, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("mode", "fb");
			String uid = profile.optString("id");
			data.putOpt("fb_uid", uid);
			data.putOpt("access_token", profile.optString("access_token"));
			data.put("first_name", profile.optString("first_name"));
			data.put("last_name", profile.optString("last_name"));
			data.put("email", profile.optString("email"));
			data.putOpt("photo_url", "https://graph.facebook.com/" + uid + "/picture?height=200");
			data.put("secret", md5(profile.optString("first_name") + profile.optString("last_name") + profile.optString("email") + "REGISTRATION_SALT_PLACEHOLDER"));
			data.put("app_type", "android/fcm");
			data.putOpt("device_token", LoginActivity.uuid(getEventApp().getApplicationContext()));
			data.putOpt("fcm_token", FirebaseInstanceId.getInstance().getToken());
			DisplayMetrics dm = getEventApp().getResources().getDisplayMetrics();
			data.putOpt("device_model", Build.ID + " " + Build.VERSION.RELEASE + " " + Build.DEVICE
					+ " WxH:" + dm.widthPixels + "x" + dm.heightPixels + "@" + dm.densityDpi);


			ApiRequestTask task = new ApiRequestTask("POST", "register") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postUserRegistration", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.setNoToken(isGuest);

			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postUserRegistration", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}

	}

	/**
	 * Success requires data to be an object; in that case the response is attached to
	 * hookOnSuccess so the caller can read the new like state.
	 */
	public void postNewsLike(int news, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("news_id", news);
			data.put("mode", "like");
			ApiRequestTask task = new ApiRequestTask("POST", "/newsfeed/"+news+"/like") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/**
	 * Same success rule as postNewsLike; the comment text goes in "text" and the news id both in
	 * the path and in the body.
	 */
	public void postNewsComment(int news, String comment, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("news_id", news);
			data.put("text", comment);
			ApiRequestTask task = new ApiRequestTask("POST", "/newsfeed/"+news+"/comment") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/**
	 * execute with no arguments gives an empty params array, which the GET branch never reads.
	 */
	public void getNewsComments(int news, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			ApiRequestTask task = new ApiRequestTask("GET", "/newsfeed/"+news+"/comments") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute();
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/**
	 * Sends an empty JSON body plus the file at filename as the multipart field "upload". The file
	 * is only read when the request runs on the worker thread.
	 */
	public void postFileUpload(String filename, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			ApiRequestTask task = new ApiRequestTask("POST", "/upload_file") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.setMultipart("upload", new File(filename));
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postFileUpload", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

	/**
	 * original_text keeps the author's raw input. text has every newline followed by "<br/>"
	 * before Html.fromHtml, which treats a raw newline as whitespace and strips tags. The newlines
	 * in the plain result then get "<br/>" again. The title sent is derived from text, not taken
	 * from the title parameter.
	 */
	public void postNews(String title, String newsBody, List<String> images,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			JSONArray multipleAnswers = new JSONArray();
			data.put("original_text", newsBody);
			String converted = Html.fromHtml(newsBody.replaceAll("\n", "\n<br/>")).toString()
					.replaceAll("\n","\n<br/>");
			data.put("text",converted);
			// Clamps the title length. For example, a 150-char text gives a 150-char title, and a
			// 500-char text gives its first 200 chars.
			int tiLen = 200;
			if (tiLen > converted.length()) {
				tiLen = converted.length();
			}
			for (String s : images) {
				multipleAnswers.put(s);
			}
			data.put("title", converted.substring(0,tiLen));
			data.put("images", multipleAnswers);
			ApiRequestTask task = new ApiRequestTask("POST", "/newsfeed") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/**
	 * Same conversion and title rule as postNews, plus news_id, which identifies the item to
	 * replace.
	 */
	public void postNewsUpdate(int id, String title, String newsBody, List<String> images,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			JSONArray multipleAnswers = new JSONArray();
			data.put("original_text", newsBody);
			String converted = Html.fromHtml(newsBody.replaceAll("\n", "\n<br/>")).toString()
					.replaceAll("\n","\n<br/>");
			data.put("text",converted);
			int tiLen = 200;
			if (tiLen > converted.length()) {
				tiLen = converted.length();
			}
			for (String s : images) {
				multipleAnswers.put(s);
			}
			data.put("title", converted.substring(0,tiLen));
			data.put("images", multipleAnswers);
			data.put("news_id", id);
			Log.d("SBE/UpdateNews", data.toString());
			ApiRequestTask task = new ApiRequestTask("POST", "/newsupdate") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsUpdate", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}




	/**
	 * Same text conversion and 200-char title rule as postNews but without original_text. It adds
	 * the section and the app version, device name and OS version from the application.
	 */
	public void postFeedback(String title, String newsBody, String section, List<String> images,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			JSONArray multipleAnswers = new JSONArray();
			String converted = Html.fromHtml(newsBody.replaceAll("\n", "\n<br/>")).toString()
					.replaceAll("\n","\n<br/>");
			data.put("text",converted);
			int tiLen = 200;
			if (tiLen > converted.length()) {
				tiLen = converted.length();
			}
			for (String s : images) {
				multipleAnswers.put(s);
			}
			data.put("title", converted.substring(0,tiLen));
			data.put("images", multipleAnswers);
			data.put("section", section);
			data.put("app_type", "android");
			EventApplication eventApplication = EventApplication.getInstance();
			data.put("app_version", eventApplication.getVersionName());
			data.put("device_model", eventApplication.getDeviceName());
			data.put("device_version", eventApplication.getOsVersion());
			ApiRequestTask task = new ApiRequestTask("POST", "/feedback") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postFeedback", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postFeedback", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}



/*/
GET rating
/*/


	public void getRatingUpdate(final Runnable hookOnSuccess) {
		// Stores the rating in the shared event info before running the hook. A failed response
		// runs nothing.
		try {
			ApiRequestTask task = new ApiRequestTask("GET", "user_rating") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {
							getEventApp().getEventInfo().setRating(apiResponse.data.optJSONObject("data"));
							if (hookOnSuccess != null) {
								hookOnSuccess.run();
							}
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
					}
				}
			};
			task.execute();
		} catch (Exception ex) {
			Log.e("SBE/API/getRatingUpdate", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}

/*/
GET feedback comments
/*/


	public void getFeedbackComments(int feedback, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// GET of one feedback item's comments; success requires data to be an object, and the
		// response is then handed to hookOnSuccess.
		try {
			ApiRequestTask task = new ApiRequestTask("GET", "/feedback/"+feedback+"/comments") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute();
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}



	/**
	 * Posts a comment with the feedback id both in the path and in the body; the hooks are handled
	 * like postNewsComment.
	 */
	public void postFeedbackComment(int id, String text, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("feedback_id", id);
			data.put("text", text);
			ApiRequestTask task = new ApiRequestTask("POST", "/feedback/"+id+"/comment") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {


							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postNewsLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postNewsLike", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/**
	 * Here success needs data to be an array, not an object. There is no failure hook, so a failed
	 * or unexpected reply runs nothing.
	 */
	public void getNewsLikers(int news, final ApiResponseRunnable hookOnSuccess) {
		try {
			JSONObject data = new JSONObject();
			ApiRequestTask task = new ApiRequestTask("GET", "/newsfeed/"+news+"/likers") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONArray("data")  instanceof JSONArray) {
							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						}
					} catch (Exception ex) {
						ExeptionsHandler.getInstance().handleException(mContext, ex);
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/newsLikers", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}



	/**
	 * Fire and forget: the override only calls super, and the local starred state is not changed
	 * here.
	 */
	public void toggleStarred(int id) {
		try {
			JSONObject data = new JSONObject();
			data.putOpt("contact_id", id);
			ApiRequestTask post = new ApiRequestTask("POST", "/toggle_starred") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
				}
			};
			post.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/toggleStarred", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}


	/**
	 * form.toParams fills the body, so the fields sent are whatever StepFormAnswer writes into
	 * data.
	 */
	public void storeFormAnswer(final StepFormAnswer form, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			form.toParams(data);
			final ApiRequestTask task = new ApiRequestTask("POST", "/store_form") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {
							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/StoreForm", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch (Exception ex) {
			Log.e("SBE/API/postForm", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}



	/**
	 * format, mode and ids are appended to the path as given, with no encoding here. For example,
	 * "csv", "all" and "1,2" give "/export_forms?format=csv&mode=all&answers=1,2".
	 */
	public void exportForms(String format, String mode, String ids, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			final ApiRequestTask task = new ApiRequestTask("GET", "/export_forms?format="+format+"&mode="+mode+"&answers="+ids) {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data")  instanceof JSONObject) {
							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/StoreForm", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute();
		} catch (Exception ex) {
			Log.e("SBE/API/exportForm", "Error", ex);
			ExeptionsHandler.getInstance().handleException(mContext, ex);
		}
	}



	/*
	 * Data = { report_id: #, mode: $ }
	 */
	public void postReportRegistration(final ViewableScheduleItem item, String mode, final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// On success the item's remaining_quota is overwritten before the hook runs. optInt yields
		// 0 when the key is missing. hookOnSuccess is not given the response.
		try {
			JSONObject data = new JSONObject();
			data.put("report_id", item.id);
			data.put("mode", mode);
			ApiRequestTask task = new ApiRequestTask("POST", "/myprg/register") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {
							item.remaining_quota = apiResponse.data.optJSONObject("data").optInt("remaining_quota");
							if (hookOnSuccess != null) {
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postPersonalReports", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postReportRegistration", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}


























	/*
		===================================================================================================
		UTILS
		===================================================================================================
	 */


	public static String md5(String s) {
		// Hashes the bytes of s in the platform default charset and writes each of the 16 digest
		// bytes as two lowercase hex digits, giving a 32-char string. Returns an empty string if
		// MD5 is unavailable.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// The 0x0FF mask turns a signed byte such as -1 into 255, so it prints "ff" and
				// not a sign-extended int.
				String st = Integer.toHexString(0x0FF & messageDigest[i]);
				// Pads single digits; for example, byte 0x0A gives "a", which becomes "0a",
				// keeping every byte two chars wide.
				if (st.length() < 2) {
					st = "0" + st;
				}
				hexString.append(st);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}






/*
QUESTIONS
*/



	/*
	 * Data = { question_id: #, mode: like }
	 */
	public void postQuestionLike(int report_id,int question_id,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// The question id goes in the body and the report id in the path; success requires data to
		// be an object.
		try {
			JSONObject data = new JSONObject();
			data.put("question_id", question_id);
			data.put("mode", "like");
			ApiRequestTask task = new ApiRequestTask("POST", "/reports/"+report_id+"/like") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postQuestionLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postQuestionLike", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}


	/*
	 * Загрузка вопросов к докладу
	 */
	public void getReportQuestions(int report_id,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// Unlike most actions here, success requires data to be an array of questions, and the
		// response is passed to hookOnSuccess.
		try {
			JSONObject data = new JSONObject();
			ApiRequestTask task = new ApiRequestTask("GET", "/reports/"+report_id+"/questions") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONArray("data") instanceof JSONArray) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postQuestionLike", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postQuestionLike", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}



	/*
	 * Data = { code: $ }
	 */
	public void postQrRedeem(String code,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		// Sends the scanned code as given; any reply without an object as data counts as failure.
		try {
			JSONObject data = new JSONObject();
			data.put("code", code);
			ApiRequestTask task = new ApiRequestTask("POST", "/qr_redeem") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postQrRedeem", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postQrRedeem", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}

	/**
	 * The date is formatted by Utils.formatDate before sending, so the server receives that string
	 * and not a Date.
	 */
	public void postPrmHistory(int report_id,Date date,String note,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("notes", note);
			data.put("report_id", report_id);
			data.put("date", Utils.formatDate(date));
			ApiRequestTask task = new ApiRequestTask("POST", "/prm_history") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postQrRedeem", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postPrmHistory", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}



	/**
	 * Sends the caller's settings array unchanged under "settings".
	 */
	public void postNotificationSettings(JSONArray settings,final ApiResponseRunnable hookOnSuccess, final ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("settings", settings);
			ApiRequestTask task = new ApiRequestTask("POST", "/notification_settings") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postNotificationSettings", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}




	/**
	 * Same body as postPrmHistory but keyed by note_id, so it changes an existing entry rather
	 * than adding one.
	 */
	public void postPrmHistoryUpdate(int note_id,Date date,String note, ApiResponseRunnable hookOnSuccess, ApiResponseRunnable hookOnFail) {
		try {
			JSONObject data = new JSONObject();
			data.put("notes", note);
			data.put("note_id", note_id);
			data.put("date", Utils.formatDate(date));
			ApiRequestTask task = new ApiRequestTask("POST", "/update_prm_history") {
				@Override
				protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
					super.onPostExecute(apiResponse);
					try {
						if (apiResponse.isSuccess && apiResponse.data.optJSONObject("data") instanceof JSONObject) {

							if (hookOnSuccess != null) {
								hookOnSuccess.response = apiResponse;
								hookOnSuccess.run();
							}
						} else if (hookOnFail != null) {
							hookOnFail.response = apiResponse;
							hookOnFail.run();
						}
					} catch (Exception ex) {
						Log.e("SBE/API/postQrRedeem", "Error", ex);
						ExeptionsHandler.getInstance().handleException(mContext, ex);
						if (hookOnFail != null) {
							hookOnFail.run();
						}
					}
				}
			};
			task.execute(data);
		} catch(Exception e) {
			Log.e("SBE/API/postPrmHistory", "Error", e);
			ExeptionsHandler.getInstance().handleException(mContext, e);
		}

	}




	/*
	Reload event
	 */
	public void reloadConference(final Runnable hook) {
		// Parses a fresh ConferenceInfo but copies only six fields onto the shared one. Programs,
		// contacts, polls and the other lists loaded separately are left untouched.
		// notifyNewMessages runs after the copy, and the hook runs even on a failed response.
		ApiRequestTask task = new ApiRequestTask("GET", "eventinfo") {
			protected void onPostExecute(ApiHttpClient.ApiResponse apiResponse) {
				try {
					super.onPostExecute(apiResponse);
					if (apiResponse.isSuccess && apiResponse.data.opt("data")  instanceof JSONObject) {
						ConferenceInfo newInfo = new ConferenceInfo(apiResponse.data.getJSONObject("data").toString());
						ConferenceInfo eventInfo = getEventApp().getEventInfo();
						eventInfo.contentVisibility = newInfo.contentVisibility;
						eventInfo.maps = newInfo.maps;
						eventInfo.about_page = newInfo.about_page;
						eventInfo.contacts_text = newInfo.contacts_text ;
						eventInfo.prm_requirements = newInfo.prm_requirements ;
						eventInfo.notification_settings = newInfo.notification_settings;

						eventInfo.notifyNewMessages();
					}

					if (hook!=null) {
						hook.run();
					}
				} catch (Exception ex) {
					Log.e("SBE/API/getChatUpdate", "Error", ex);
					ExeptionsHandler.getInstance().handleException(mContext, ex);
				}
			};
		};
		task.execute((JSONObject[])null);
	}

}
