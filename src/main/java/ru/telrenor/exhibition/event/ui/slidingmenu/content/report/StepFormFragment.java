/*
 * Runs a multi-screen form for one report. onCreateView loads the report's StepForm and the user's
 * saved StepFormAnswer, or builds an empty answer if none is found. renderCurrentScreen then
 * rebuilds the field views for the screen at currentScreen. Field widgets write edits straight
 * into formAnswer and set mHasChanges, and the back-button handling reads that flag to ask before
 * discarding edits. Going forward and finishing both require the current screen to be completed;
 * saving and finishing send formAnswer through the API service. Images are taken by camera or
 * gallery, cropped, uploaded, and their returned URLs stored in the answer.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ReportInfo;
import ru.telrenor.exhibition.event.model.StepForm;
import ru.telrenor.exhibition.event.model.StepFormAnswer;
import ru.telrenor.exhibition.event.model.StepFormField;
import ru.telrenor.exhibition.event.model.StepFormFieldAnswer;
import ru.telrenor.exhibition.event.model.StepFormFieldOption;
import ru.telrenor.exhibition.event.model.StepFormScreen;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseFragmentWithHeader;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.Crop;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Implements BackButtonHandler, so allowBackPressed and onBackPressed decide whether leaving needs
 * a confirmation.
 */
public class StepFormFragment extends BaseFragmentWithHeader implements BackButtonHandler {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. They must differ from
	 * each other and from Crop.REQUEST_CROP, which sits in the same switch.
	 */
	private static final int CROP_FROM_CAMERA = 2;
	private static int mItemName = R.string.lo_report;
	private static final String NOTES_FILE_NAME = "notes";
	private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;
	/**
	 * Source image for the next crop. It is either the camera output file set in addImage or the
	 * gallery URI set in onActivityResult, and doCrop reads it.
	 */
	Uri mImageCaptureUri;
	/**
	 * Created in onCreateView, shown before each API request and hidden or dismissed in both
	 * response hooks.
	 */
	ProgressDialog mProgressDialog;
	private ReportInfo mReport;
	/**
	 * Answer being edited, which every field listener writes into. After a successful save of a
	 * new answer it is replaced by the parsed server copy; listeners read this field at call time,
	 * so later edits go into the new object.
	 */
	private StepFormAnswer formAnswer;
	private StepForm form;
	/**
	 * Index into form.screens; prevScreen and nextScreen keep it between 0 and size-1.
	 */
	private int currentScreen = 0;
	String dateFieldId;
	ArrayList<String> images;
	ImageLoader imgLoader;
	ViewGroup imageContainer;
	String imageFieldId;
	/**
	 * Maps an answer id to a view that is visible only while formAnswer holds an answer under that
	 * id. It is rebuilt on every render and rechecked by showConditionals.
	 */
	HashMap<String, View> conditionals;
	/**
	 * Set by the edit listeners, cleared after the first render and after a successful save;
	 * allowBackPressed reads it.
	 */
	private boolean mHasChanges;
    /**
     * Set once the user agrees to close without saving; from then on allowBackPressed returns true
     * whatever mHasChanges is.
     */
    boolean cancelSave = false;
    /**
     * Date shown in the picker and written by selectDate; see addDateField for which field it
     * belongs to.
     */
    Date mDate;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_form_main, null);
		
		// Bundle.getInt gives 0 for a missing key, and answer_id states that default explicitly.
		// If no saved answer is found for the id, a fresh one is built below.
		int report_id = getArguments().getInt("report_id");
		mReport = getEventInfo().findReportById(report_id);
		int answer_id = getArguments().getInt("answer_id", 0);
		
		form = mReport.step_form;
		
		formAnswer = getUserInfo().findFormAnswerById(answer_id);
		
		// A fresh answer has id 0. The save hooks test for this id to know the server response
		// must replace it and be added to the user's answer list.
		if (formAnswer == null) {
			formAnswer = new StepFormAnswer();
			formAnswer.id = 0;
			formAnswer.form_id = mReport.step_form.id;
			formAnswer.progress = 0;
		}
		
		currentScreen = 0;

		// The first screen is rendered before the navigation listeners are attached; rendering
		// only toggles visibility, so the order does not matter for the buttons.
		renderCurrentScreen(view, inflater);
		
		view.findViewById(R.id.next_screen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextScreen();
			}
		});
		
		view.findViewById(R.id.prev_screen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prevScreen();
			}
		});
		
		view.findViewById(R.id.form_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishForm();
			}
		});
		
		// Not cancelable, so the user cannot dismiss it while a save or upload is pending.
		mProgressDialog = new ProgressDialog(getActivity());		
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.news_posting));
		mProgressDialog.setCancelable(false);
		
		// The form starts unchanged after the first render.
		mHasChanges = false;
		
		return view;
	}
	
	@Override
	public View getTopRightView(Activity activity) {
		// Header save icon; it stores the current answer without leaving the form.
		View out = activity.getLayoutInflater().inflate(R.layout.form_save_icon, null);
		out.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });
		return out;
	}
	
	void prevScreen() {
		// Going back skips the completeness check. On screen 0 the index stays and the same screen
		// is simply re-rendered.
		if (currentScreen > 0) currentScreen--;
		renderCurrentScreen(getView(), getActivity().getLayoutInflater());
	}
	
	void nextScreen() {
		// The current screen must pass isScreenCompleted before moving on; otherwise a toast is
		// shown and nothing changes. On the last screen the index stays, although the next button
		// is hidden there anyway.
		if (formAnswer.isScreenCompleted(form.screens.get(currentScreen))) {
		if (currentScreen < form.screens.size()-1) currentScreen++;
		renderCurrentScreen(getView(), getActivity().getLayoutInflater());
		} else {
			ViewUtils.createToastDialog(getActivity(), "Заполните все необходимые поля", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Saves and stays on the form: success clears mHasChanges, failure shows a toast and keeps the
	 * changes flagged.
	 */
	void saveForm() {
		ApiResponseRunnable okHook = new ApiResponseRunnable() {

			@Override
			public void run() {
				mProgressDialog.hide();
				mHasChanges = false;
				// Only a new answer (id 0) is swapped for the "data" object of the response and
				// inserted at the front of the user's answers, so the next save sends the stored
				// copy rather than the id-0 one.
				if (formAnswer.id == 0) {
					formAnswer = new StepFormAnswer(response.data.optJSONObject("data").toString());
					getUserInfo().form_answers.add(0, formAnswer);
				}
			}
			
		};
		
		ApiResponseRunnable failHook = new ApiResponseRunnable() {

			@Override
			public void run() {
				mProgressDialog.hide();
				ViewUtils.createToastDialog(getActivity(), "Не удалось сохранить данные", Toast.LENGTH_LONG).show();
			}
			
		};
		
		mProgressDialog.show();
		getApiService().storeFormAnswer(formAnswer, okHook, failHook);
	}
	
	void finishForm() {
		// Checks only the current screen, which is the last one because the finish button is shown
		// only there; earlier screens were checked by nextScreen.
		if (formAnswer.isScreenCompleted(form.screens.get(currentScreen))) {
			ApiResponseRunnable okHook = new ApiResponseRunnable() {

				@Override
				public void run() {
					// The fragment closes below, so the dialog is dismissed rather than hidden.
					mProgressDialog.dismiss();
					mHasChanges = false;
					if (formAnswer.id == 0) {
						formAnswer = new StepFormAnswer(response.data.optJSONObject("data").toString());
						getUserInfo().form_answers.add(0, formAnswer);
					}
					// mHasChanges was cleared just above, so if the back press reaches this
					// fragment's handler, no discard confirmation is shown.
					getActivity().onBackPressed();
				}
				
			};
			
			ApiResponseRunnable failHook = new ApiResponseRunnable() {

				@Override
				public void run() {
					mProgressDialog.hide();
					ViewUtils.createToastDialog(getActivity(), "Не удалось сохранить данные", Toast.LENGTH_LONG).show();
				}
				
			};
			
			mProgressDialog.show();
			getApiService().storeFormAnswer(formAnswer, okHook, failHook);
		} else {
			ViewUtils.createToastDialog(getActivity(), "Заполните все необходимые поля", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Rebuilds every field view of the current screen from formAnswer, so it doubles as a refresh.
	 * With three screens: at index 0 prev is hidden and next shown; at index 2 next is hidden,
	 * finish is shown and the progress reads "3 / 3". A single-screen form hides prev and shows
	 * finish at once.
	 */
	void renderCurrentScreen(View view, LayoutInflater inflater) {
		if (currentScreen == 0) {
			view.findViewById(R.id.prev_screen).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.prev_screen).setVisibility(View.VISIBLE);
		}
		
		// Finish is hidden first and shown again only on the last screen, so it never lingers
		// after going back.
		view.findViewById(R.id.form_finish).setVisibility(View.GONE);
		
		if (currentScreen == form.screens.size()-1) {
			view.findViewById(R.id.next_screen).setVisibility(View.GONE);
			view.findViewById(R.id.form_finish).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.next_screen).setVisibility(View.VISIBLE);
		}
		
		StepFormScreen screen = form.screens.get(currentScreen);
		
		((TextView) view.findViewById(R.id.screen_title)).setText(screen.title);
		((TextView) view.findViewById(R.id.form_progress)).setText( (currentScreen+1)+" / "+form.screens.size());
		ViewGroup list = (ViewGroup) view.findViewById(R.id.fields_list);
		// The previous screen's views and their listeners are discarded here; nothing from them is
		// reused.
		list.removeAllViews();

        // Reset before addField fills it, so views from the previous screen are never toggled.
        conditionals = new HashMap<String, View>();
		
		for (StepFormField field: screen.fields) {
			addField(inflater, list, field);
		}

        // Runs after all fields are added, so each conditional view starts in the state matching
        // the stored answers.
        showConditionals();
		
		ScrollView sv = (ScrollView) view.findViewById(R.id.form_scroll);
		// Each new screen starts scrolled to the top.
		sv.scrollTo(0,0);
	}

    /**
     * Shows a registered view when formAnswer has any answer under its key and hides it otherwise.
     * For example, a text field with if_checked "c1" appears once checkbox "c1" has a stored
     * answer; this is the same presence rule addCheckboxField uses for its checked state.
     */
    void showConditionals() {
        Iterator it = conditionals.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            View view = (View) pair.getValue();

            String key = (String) pair.getKey();

            Log.d("SBE/Map", "Pair:"+pair+":"+formAnswer.findAnswer(key));

            // The answer is looked up twice, once for the log line and once here; both lookups
            // read the same map state.
            if (formAnswer.findAnswer(key) != null) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Dispatches on field.type; an unknown type adds nothing. Only text fields pass if_checked, so
	 * only they can be conditional.
	 */
	void addField(LayoutInflater inflater, ViewGroup target, StepFormField field) {
		if ("label".equals(field.type)) addLabel(inflater, target, field.title, field.hint);
		if ("text".equals(field.type)) addTextField(inflater, target, field.id, field.title, field.hint, field.if_checked);
		if ("date".equals(field.type)) addDateField(inflater, target, field.id, field.title);
		if ("checkbox".equals(field.type)) addCheckboxField(inflater, target, field.id, field.title);
		if ("radio".equals(field.type)) addRadioField(inflater, target, field.id, field.title, field.options);
		if ("images".equals(field.type)) addImagesField(inflater, target, field.id, field.title);
	}

	/**
	 * Title and hint are treated as HTML, with the hint in italics. For example, "Name" with hint
	 * "optional" becomes "Name <i>optional</i>"; a null or empty hint gives the title alone.
	 */
	Spanned makeText(String title, String hint) {
		if (TextUtils.isEmpty(hint)) {
			return Html.fromHtml(title);	
		} else {
			return Html.fromHtml(title+" <i>"+hint+"</i>");	
		}
	}
	
	void addLabel(LayoutInflater inflater, ViewGroup target, String text, String hint) {
		View label = inflater.inflate(R.layout.form_field_label, null);
		((TextView) label.findViewById(R.id.title)).setText( makeText(text, hint) );
		target.addView(label);
	}
	
    void addTextField(LayoutInflater inflater, ViewGroup target, final String id, final String title, String hint, final String if_checked) {
        View label = inflater.inflate(R.layout.form_field_text, null);
        ((TextView) label.findViewById(R.id.title)).setText( makeText(title, hint) );
        target.addView(label);

        // Prefills from the stored answer, else leaves the text empty.
        StepFormFieldAnswer fieldAnswer = formAnswer.findAnswer(id);

        if (fieldAnswer != null) {
            ((TextView) label.findViewById(R.id.text)).setText(fieldAnswer.text);
        } else {
            ((TextView) label.findViewById(R.id.text)).setText("");
        }

        ((TextView) label.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
            // The watcher is attached after the prefill, so setting the stored text does not count
            // as a change; afterwards every edit stores the whole text under the field id.
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
            public void afterTextChanged(Editable s){
                String value = s.toString();

                mHasChanges = true;
                formAnswer.storeTextAnswer(id, value);
            }
        });

        // the field is shown only while the answer with this id exists
        if (! TextUtils.isEmpty(if_checked)) {
            // HashMap.put replaces, so if two text fields name the same if_checked id, only the
            // later one is registered.
            conditionals.put(if_checked, label);
        }
    }

    void addDateField(LayoutInflater inflater, ViewGroup target, final String id, String title) {
        View label = inflater.inflate(R.layout.form_field_date, null);
        // dateFieldId and mDate follow the date field being rendered, and then the one whose date
        // is tapped; selectDate writes its choice under this id and into mDate.
        dateFieldId = id;
        ((TextView) label.findViewById(R.id.title)).setText( title );
        target.addView(label);

        // A date field without an answer stores today's date at once. The field is therefore never
        // empty, and the click handler can always parse a stored date. This store does not set
        // mHasChanges.
        StepFormFieldAnswer fieldAnswer = formAnswer.findAnswer(id);
        mDate = new Date();
        if (fieldAnswer != null) {
            mDate = Utils.parseDate(fieldAnswer.date);
        } else {
            formAnswer.storeDateAnswer(dateFieldId, Utils.formatDate(mDate));
        }

        label.findViewById(R.id.note_date).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateFieldId = id;
                // mDate may belong to a date field rendered later, so the tapped field's own
                // stored date is reloaded before opening the picker.
                mDate = Utils.parseDate(formAnswer.findAnswer(id).date);
                selectDate(v);
            }
        });

        showSelectedDate(label);
    }

    void addCheckboxField(LayoutInflater inflater, ViewGroup target, final String id, final String title) {
        View label = inflater.inflate(R.layout.form_field_checkbox, null);
        ((TextView) label.findViewById(R.id.title)).setText( title );
        target.addView(label);

        StepFormFieldAnswer fieldAnswer = formAnswer.findAnswer(id);

        CheckBox cb = (CheckBox) label.findViewById(R.id.text);
        // The id is kept on the checkbox as its tag.
        cb.setTag(id);
        cb.setText(title);

        // The checked state is whether an answer exists under the id, not a stored boolean.
        if (fieldAnswer != null) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }

        // The listener is attached after setChecked, so the initial state does not mark a change.
        cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                formAnswer.storeCheckboxAnswer(id, isChecked);
                mHasChanges = true;
                // Re-evaluates conditionals right after storing, so dependent text fields appear
                // or hide immediately.
                showConditionals();
            }
        });
    }

    /**
     * Answers are kept per option id, not per field id; an option counts as chosen when formAnswer
     * has an answer under its id.
     */
    void addRadioField(LayoutInflater inflater, ViewGroup target, String id, final String title, ArrayList<StepFormFieldOption> options) {
        View label = inflater.inflate(R.layout.form_field_radio, null);
        target.addView(label);

        RadioGroup rg = (RadioGroup) label.findViewById(R.id.options);

        RadioButton rbChecked = null;

        for (StepFormFieldOption option: options) {
            final String optionId = option.id;
            StepFormFieldAnswer fieldAnswer = formAnswer.findAnswer(option.id);

            RadioButton rb = (RadioButton) inflater.inflate(R.layout.form_field_radio_item, null, false);
            rb.setTag(option.id);
            rb.setText(option.title);

            if (fieldAnswer != null) {
                rbChecked = rb;
            }

            rg.addView(rb);

            rb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mHasChanges = true;
                    // In a RadioGroup this fires for the newly checked button and for the one it
                    // unchecks, so both option answers are updated.
                    formAnswer.storeRadioAnswer(optionId, isChecked);
                    showConditionals();
                }
            });
        }

        // Checked only after every button is in the group, so the RadioGroup keeps a single
        // selection. This runs the listener above, which stores the answer again; the changed
        // flag is kept as it was, since showing a saved choice is no change. If several options
        // have stored answers, the last one is the one checked.
        if (rbChecked != null) {
            boolean hasChanges = mHasChanges;
            rbChecked.setChecked(true);
            mHasChanges = hasChanges;
        }
    }

    void addImagesField(LayoutInflater inflater, ViewGroup target, final String id, String title) {
        View out = inflater.inflate(R.layout.form_field_images, null);
        // As with dates, the image list, container and field id belong to the images field being
        // rendered, and then to the one whose add button or image is pressed; uploads and
        // deletions go to that field.
        imageFieldId = id;
        target.addView(out);
        // A new list copied from the stored answer; after each upload or deletion the whole list
        // is stored back under the field id.
        images = new ArrayList<String>();

        StepFormFieldAnswer formFieldAnswer = formAnswer.findAnswer(id);

        if (formFieldAnswer != null) images.addAll(formFieldAnswer.images);

        imageContainer = (ViewGroup) out.findViewById(R.id.image_list);
        // Per-field list and container captured here, so the add button points the shared fields
        // back at this field before adding.
        final ArrayList<String> fieldImages = images;
        final ViewGroup fieldContainer = imageContainer;

        out.findViewById(R.id.addImage).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFieldId = id;
                images = fieldImages;
                imageContainer = fieldContainer;
                addImage();
            }
        });

        // Loader used by both thumbnail paths to fetch images by URL.
        imgLoader = EventApplication.getInstance().getImageLoader();

        renderExistingImages();
    }

    void addImage() {
        // Three choices: camera (index 0), gallery (index 1) and cancel, which only closes the
        // dialog.
        final String [] items			= new String [] {"Сделать фото", "Выбрать из фотогалереи", "Отменить"};
        ArrayAdapter<String> adapter	= new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder		= new AlertDialog.Builder(getActivity());

        builder.setTitle("Добавить изображение");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                if (item == 0) {
                    Intent intent 	 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Camera output goes to a timestamped file at the external storage root. The
                    // PICK_FROM_CAMERA result reads no URI from the returned intent, so doCrop
                    // relies on this field.
                    mImageCaptureUri = Uri.fromFile( new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"+String.valueOf(System.currentTimeMillis())+".jpg"));
                    Log.d("SBE/Extra", mImageCaptureUri.toString());

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (item == 1) {
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    // Gallery pick goes through a chooser; its result URI is taken in
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_using)), PICK_FROM_FILE);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled results are ignored. The chain is pick or capture, then doCrop, then the
        // REQUEST_CROP result, then doAddImage.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FROM_FILE: {
                    mImageCaptureUri = data.getData();
                    doCrop();
                    break;
                }

                case PICK_FROM_CAMERA: {
                    doCrop();
                    break;
                }

                case Crop.REQUEST_CROP: {  // result of the crop started in doCrop()
                    // The cropped file's URI is read from EXTRA_OUTPUT, and its path is what gets
                    // uploaded.
                    Uri bitmapUri = data.getParcelableExtra( MediaStore.EXTRA_OUTPUT);
                    Log.d("SBE/Crop", "OUT:"+data+":"+bitmapUri);
                    doAddImage(bitmapUri.getPath());
                    break;
                }
            }
        }
    }

    /**
     * The output extension is copied from the source path: ".../tmp_avatar_123.jpg" gives
     * "cropped_avatar_<millis>.jpg", while a source path without an extension gives a name ending
     * in a bare dot.
     */
    void doCrop() {
        String out_ext = FilenameUtils.getExtension(mImageCaptureUri.getPath());

        Uri outputUri = Uri.fromFile( new File(Environment.getExternalStorageDirectory(), "cropped_avatar_"+String.valueOf(System.currentTimeMillis())+"."+out_ext));

        Log.d("SBE/doCrop", "IN:"+mImageCaptureUri+":"+outputUri.toString());

        new Crop(mImageCaptureUri)
                .output(outputUri)
                .withMaxSize(600, 1024)
                .start(getActivity(), this);
    }

    /**
     * Uploads the file; on success the URL under "data"."url" is appended to images, shown as a
     * thumbnail in imageContainer and stored under imageFieldId. These three fields are the ones
     * set by the last add button pressed.
     */
    void doAddImage(String path) {
        ApiResponseRunnable okHook = new ApiResponseRunnable() {

            @Override
            public void run() {
                mProgressDialog.hide();

                ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.temp_image, imageContainer, false);

                iv.setImageResource(R.drawable.ic_photo_unselected);

                String url = response.data.optJSONObject("data").optString("url");
                images.add(url);

                iv.setTag(url);
                // Captured, so a later long press deletes from this field even after the shared
                // fields moved to another one.
                final String fieldId = imageFieldId;
                final ArrayList<String> fieldImages = images;
                iv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        imageFieldId = fieldId;
                        images = fieldImages;
                        confirmDelete(view);
                        return true;
                    }
                });
                imageContainer.addView(iv);
                imgLoader.DisplayImage(url, R.drawable.ic_photo_unselected, iv);

                mHasChanges = true;
                // The whole list is stored, replacing the field's previous image answer.
                formAnswer.storeImagesAnswer(imageFieldId, images);
            }

        };

        ApiResponseRunnable failHook = new ApiResponseRunnable() {

            @Override
            public void run() {
                mProgressDialog.hide();
                ViewUtils.createToastDialog(getActivity(), "Не удалось отправить изображение", Toast.LENGTH_LONG).show();
            }

        };

        mProgressDialog.show();

        getApiService().postFileUpload(path, okHook, failHook);
    }

    /**
     * Adds one thumbnail per stored URL, each showing a placeholder until the loader fills it; a
     * long press offers deletion from this field.
     */
    void renderExistingImages() {
        final String fieldId = imageFieldId;
        final ArrayList<String> fieldImages = images;
        for (String url: images) {
            ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.temp_image, imageContainer, false);
            iv.setImageResource(R.drawable.ic_photo_unselected);
            iv.setTag(url);
            iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    imageFieldId = fieldId;
                    images = fieldImages;
                    confirmDelete(view);
                    return true;
                }
            });
            imageContainer.addView(iv);
            imgLoader.DisplayImage(url, R.drawable.ic_photo_unselected, iv);
        }
    }

    /**
     * On confirmation, the thumbnail is removed and so is the first list entry equal to its URL
     * tag. The shortened list is then stored under imageFieldId, which the long-click handler set
     * just before.
     */
    public void confirmDelete(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Удалить изображение?");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((ViewGroup)v.getParent()).removeView(v);
                        images.remove((String) v.getTag());
                        dialogInterface.dismiss();

                        mHasChanges = true;
                        formAnswer.storeImagesAnswer(imageFieldId, images);
                    }
                }
        ).setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }
        );
        builder.show();
    }

    @Override
	public boolean allowBackPressed() {
        Log.d("SBE/AllowBack?", "CS:"+cancelSave+":"+mHasChanges);
		// Leaving is allowed when nothing is unsaved or the user has already agreed to discard.
		return cancelSave || ! mHasChanges;
	}
	
	@Override
	public void onBackPressed(final Runnable action) {
		// With unsaved changes, action runs only after the user confirms in the dialog; otherwise
		// it runs at once.
		if (! this.allowBackPressed()) {
			View sc = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null, false);
			((TextView) sc.findViewById(R.id.message)).setText("Данные были изменены.\nЗакрыть без сохранения?");
			
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			   
			ab.setCancelable(true); 
			ab.setView(sc);
			
			final AlertDialog d = ab.create();
			
			sc.findViewById(R.id.close_yes_button).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					d.dismiss();
					// Set before action runs, so any later allowBackPressed check made while
					// leaving passes.
					cancelSave = true;
					action.run();
			    }
			});
			
			sc.findViewById(R.id.close_no_button).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					d.dismiss();
			    }
			});
			
			d.show();
		} else {
			action.run();
		}	
	}

    /**
     * The picker opens at mDate, and the chosen day is stored at local midnight under dateFieldId.
     * For example, year 2020, monthOfYear 2 (Calendar months start at 0) and day 5 give March 5 at
     * 00:00:00.000.
     */
    void selectDate(final View out) {
        Calendar c = Calendar.getInstance();
        c.setTime(mDate);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();

                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);

                        mDate = c.getTime();
                        mHasChanges = true;
                        formAnswer.storeDateAnswer(dateFieldId, Utils.formatDate(mDate));
                        showSelectedDate(out);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Shows mDate on the given field view in the format of Utils.formatDateHumanEn.
     */
    void showSelectedDate(View out) {
        ((TextView) out.findViewById(R.id.note_date)).setText(Utils.formatDateHumanEn(mDate));
    }
}
