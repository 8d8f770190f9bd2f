/*
 * Lets the user write or edit a news post as text plus a list of uploaded image URLs, then sends
 * it to the API. Adding an image takes several steps: addImage picks the camera or the gallery,
 * onActivityResult passes the source URI to doCrop, and the crop result comes back to
 * onActivityResult. doAddImage then uploads the file, and only a successful upload adds its URL.
 * The images list and the thumbnails in imageContainer stay in step through each thumbnail's tag,
 * which holds its URL. A single progress dialog covers both posting and uploading, and
 * mImageCaptureUri carries the chosen source from the picker result to the crop.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.News;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.Crop;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class NewsComposeFragment extends BaseItemFragment {

	private static int mItemName = R.string.add_news;

	private EditText mEditText;
	private TextView mTextView;

	private News mNews;

	private ImageLoader imgLoader;
	private ViewGroup imageContainer;
	private ArrayList<String> images;


	/**
	 * The title depends only on whether arguments were passed, not on whether the news item was
	 * found.
	 */
	@Override
	public String getHeaderTitle(Activity activity) {
		return getArguments() != null ? "Редактировать запись" : "Добавить запись";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View out = inflater.inflate(R.layout.news_compose_form, container, false);

		out.findViewById(R.id.note_button_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		out.findViewById(R.id.note_button_save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onDetailsNoteSaving(((EditText) out.findViewById(R.id.note_title)).getText().toString(),
						((EditText) out.findViewById(R.id.note_body)).getText().toString());
			}
		});

		// The dialog is not cancelable, so it stays until an ok or fail hook dismisses it after a
		// post or upload.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.news_posting));
		mProgressDialog.setCancelable(false);

		mEditText = (EditText) out.findViewById(R.id.note_body);
		mEditText.addTextChangedListener(mTextEditorWatcher);
		mTextView = (TextView) out.findViewById(R.id.remaining_counter);

		images = new ArrayList<String>();
		imageContainer = (ViewGroup) out.findViewById(R.id.image_list);

		out.findViewById(R.id.addImage).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addImage();
			}
		});

		imgLoader = EventApplication.getInstance().getImageLoader();

		if (getArguments() != null) {
			// A missing id reads as 0; if the lookup returns null, the form stays empty and mNews
			// stays null, so saving creates a new post instead of updating.
			int news_id = getArguments().getInt("news_id", 0);

			mNews = getEventInfo().findNewsById(news_id);

			if (mNews != null) {
				mEditText.setText(mNews.original_text);
				// Existing image URLs are seeded into the list, so an edit keeps them unless the
				// user deletes them.
				images.addAll(mNews.original_images);
				renderExistingImages();
			}
		}

		return out;
	}

	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Shows 2000 minus the current length, e.g. 1995 typed characters gives 5; this
			// watcher does not cap input, so the number can go negative.
			mTextView.setText(getString(R.string.news_chars_left) + String.valueOf(2000 - s.length()));
		}

		public void afterTextChanged(Editable s) {
		}
	};

	public void onDetailsNoteSaving(String title, String original) {
		// The text must be non-blank after trimming and strictly shorter than 2000 characters, so
		// a text of exactly 2000, for which the counter shows 0, is rejected.
		boolean ok = original.trim().length() > 0 && original.length() < 2000;

		if (!ok) {
			ViewUtils.createToastDialog(getActivity(), getString(R.string.news_text_limit), Toast.LENGTH_LONG).show();
			return;
		}

		// On success the form is left only once the moderator notice is dismissed, so the user
		// sees it before going back.
		ApiResponseRunnable okHook = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				Dialog dialog = ViewUtils.createToastDialog(getActivity(),
						getString(R.string.news_sent_to_moderator), Toast.LENGTH_LONG);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface unused) {
						goBack();
					}
				});
				dialog.show();
			}
		};

		ApiResponseRunnable failHook = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				ViewUtils.createToastDialog(getActivity(), getString(R.string.news_failed_post), Toast.LENGTH_LONG)
						.show();
			}
		};

		mProgressDialog.show();

		// A found news item means edit mode, so the existing id is sent as an update; otherwise a
		// new post is created.
		if (mNews != null) {
			getApiService().postNewsUpdate(mNews.id, title, original, images, okHook, failHook);
		} else {
			getApiService().postNews(title, original, images, okHook, failHook);
		}
	}

	void goBack() {
		((SlidingMenuActivity) getActivity()).onBackPressed();
	}

	ProgressDialog mProgressDialog;
	/**
	 * These request codes are matched in onActivityResult; the crop result comes back under
	 * Crop.REQUEST_CROP instead.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	
	/**
	 * This is the crop source: a file on external storage for a camera shot, or the URI the
	 * gallery returned.
	 */
	Uri mImageCaptureUri;

	void addImage() {
		final String[] items = { "Сделать фото", "Выбрать из фотогалереи", "Отменить" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		builder.setTitle("Добавить изображение");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int item) {
	
				// Indexes follow the items array, and index 2 matches neither branch, so choosing
				// it adds nothing.
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
					// The timestamped name, e.g. tmp_avatar_<millis>.jpg, keeps repeated shots
					// from overwriting each other; the camera writes there through EXTRA_OUTPUT,
					// so the camera result path reads this field rather than the returned intent.
					mImageCaptureUri = Uri.fromFile(
							new File(Environment.getExternalStorageDirectory(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
	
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
	
					startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_using)), PICK_FROM_FILE);
				}
			}
		});
	
		AlertDialog dialog = builder.create();
	
		dialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri bitmapUri = null;
	
		// Results that are not OK, such as a cancelled picker or crop, leave the images unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_CAMERA:
				doCrop();
				break;
	
			case PICK_FROM_FILE:
				mImageCaptureUri = data.getData();
				doCrop();
				break;
	
			// result of the Crop activity
			case Crop.REQUEST_CROP:
				// The crop writes to the output URI chosen in doCrop, and that file's path is what
				// gets uploaded.
				bitmapUri = (Uri) data.getParcelableExtra("output");
	
				Log.d("SBE/Crop", "OUT:" + data + ":" + bitmapUri);
	
				doAddImage(bitmapUri.getPath());
				break;
	
			}
	
			return;
		}
	}
	
	void doCrop() {
		// The cropped file keeps the source extension, e.g. a source ending in .jpg yields
		// cropped_avatar_<millis>.jpg.
		String ext = FilenameUtils.getExtension(mImageCaptureUri.getPath());
		Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped_avatar_" + String.valueOf(System.currentTimeMillis()) + "."
				+ ext));
		
		Log.d("SBE/doCrop", "IN:" + mImageCaptureUri + ":" + outputUri.toString());
		
		// Output is limited to at most 600 by 1024, and the crop is started with this fragment, so
		// its result returns to this onActivityResult.
		new Crop(mImageCaptureUri).output(outputUri).withMaxSize(600, 1024).start(getActivity(), this);
	}
	
	void doAddImage(String path) {
		// The URL is added to the list and shown as a thumbnail only after the server accepts the
		// upload, so a failed upload leaves the post unchanged.
		ApiResponseRunnable okHook = new ApiResponseRunnable() {
			@Override 	public void run() {
				mProgressDialog.dismiss();

				ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.temp_image, imageContainer, false);
				iv.setImageResource(R.drawable.ic_photo_unselected);

				// The stored URL comes from the nested data.url of the upload response, not from
				// the local path.
				String url = response.data.optJSONObject("data").optString("url");

				images.add(url);
				// The tag holds the same string that was added to images, which is how
				// confirmDelete finds the entry to remove.
				iv.setTag(url);
				iv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						confirmDelete(v);
						return true;
					}
				});
				imageContainer.addView(iv);
				imgLoader.DisplayImage(url, R.drawable.ic_photo_unselected, iv);
			}
		};

		ApiResponseRunnable failHook = new ApiResponseRunnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				ViewUtils.createToastDialog(getActivity(), "Не удалось отправить изображение", Toast.LENGTH_LONG).show();
			}
		};

		mProgressDialog.show();
		getApiService().postFileUpload(path, okHook, failHook);
	}

	/**
	 * This builds thumbnails the same way as the upload success hook, but it does not add to
	 * images, since these URLs are already in the list.
	 */
	void renderExistingImages() {
		for (String url : images) {
			ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.temp_image, imageContainer, false);
			iv.setImageResource(R.drawable.ic_photo_unselected);
			iv.setTag(url);
			iv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					confirmDelete(v);
					return true;
				}
			});
			imageContainer.addView(iv);
			imgLoader.DisplayImage(url, R.drawable.ic_photo_unselected, iv);
		}
	}

	
	public void confirmDelete(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Удалить изображение?");
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				((ViewGroup) v.getParent()).removeView(v);
				// remove(Object) drops only the first equal URL, so if the same URL appears twice,
				// one copy stays in the list.
				images.remove(v.getTag());
				dialogInterface.dismiss();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		builder.show();
	}
}
