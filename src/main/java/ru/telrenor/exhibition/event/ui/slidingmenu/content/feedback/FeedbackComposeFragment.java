/*
 * Lets the user compose a feedback note, attach images and post both through the API service.
 * Saving checks the body, shows a blocking progress dialog and posts the title, body, the
 * "section" argument and the image URL list, and the success or failure hook dismisses the dialog.
 * Attaching an image goes addImage, then the camera or gallery, then onActivityResult, then doCrop
 * and the Crop activity, then onActivityResult again, then doAddImage. doAddImage uploads the
 * cropped file and appends the returned URL to images. mImageCaptureUri carries the source image
 * across these activity results.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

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
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.Crop;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

public class FeedbackComposeFragment extends BaseItemFragment {

    private static int mItemName = R.string.add_news;

    private EditText mEditText;
    private TextView mTextView;

    private ArrayList<String> images;
    private ViewGroup imageContainer;

    private ImageLoader imgLoader;

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // The counter counts down from 2000 and is not clamped, so 1995 typed characters show 5
        // and 2003 show -3. onDetailsNoteSaving needs fewer than 2000, so the longest body it
        // accepts has 1999 characters.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows how many characters are still left
            mTextView.setText(getString(R.string.news_chars_left) + String.valueOf(2000 - s.length()));
        }

        public void afterTextChanged(Editable s) {
        }


    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View out = inflater.inflate(
                R.layout.news_compose_form, container, false);

        out.findViewById(R.id.note_button_cancel).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                goBack();
            }
        });

        out.findViewById(R.id.note_button_save).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Title and body are read from the views at click time, so the post sends exactly
                // what is on screen.
                onDetailsNoteSaving(
                        ((EditText) out.findViewById(R.id.note_title)).getText().toString(),
                        ((EditText) out.findViewById(R.id.note_body)).getText().toString());
            }
        });
        ((TextView) out.findViewById(R.id.compose_subheader)).setText(getArguments().getString("subheader"));
        // One dialog serves both the note post and each image upload, and every hook below
        // dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.news_posting));
        // The dialog can't be cancelled, and both API hooks dismiss it, so every request must end in
        // one of them.
        mProgressDialog.setCancelable(false);
        mEditText = (EditText) out.findViewById(R.id.note_body);
        mEditText.addTextChangedListener(mTextEditorWatcher);
        mTextView = (TextView) out.findViewById(R.id.remaining_counter);
        images = new ArrayList<String>();
        imageContainer = (ViewGroup) out.findViewById(R.id.image_list);
        out.findViewById(R.id.addImage).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                addImage();
            }
        });
        // Loader used by the upload success hook to fetch thumbnails of uploaded images.
        imgLoader = EventApplication.getInstance().getImageLoader();
        return out;
    }

    public void onDetailsNoteSaving(String title, String body) {
        // The trim rejects a body made only of whitespace, while the length limit is measured on
        // the untrimmed text.
        boolean bodyOk = body.trim().length() > 0 && body.length() < 2000;
        if (!bodyOk) {

            Dialog dlg = ViewUtils.createToastDialog(getActivity(), getString(R.string.news_text_limit), Toast.LENGTH_LONG);
            dlg.show();
        } else {
            // Leaving the screen is tied to the confirmation dialog's dismissal, so the user sees
            // the confirmation before returning.
            ApiResponseRunnable okHook = new ApiResponseRunnable() {
                public void run() {
                    mProgressDialog.dismiss();
                    Dialog dlg = ViewUtils.createToastDialog(FeedbackComposeFragment.this.getActivity(), "Ваш запрос отправлен", Toast.LENGTH_LONG);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            goBack();
                        }
                    });
                    dlg.show();
                }
            };

            // On failure the fragment stays open with its text and image list intact, so pressing
            // save again resends everything.
            ApiResponseRunnable failHook = new ApiResponseRunnable() {
                public void run() {
                    mProgressDialog.dismiss();
                    Dialog dlg = ViewUtils.createToastDialog(getActivity(), getString(R.string.news_failed_post), Toast.LENGTH_LONG);
                    dlg.show();
                }
            };

            mProgressDialog.show();
            // images holds the URLs returned by earlier uploads, not local paths, so the server
            // receives references to files it already stores.
            String section = this.getArguments().getString("section");
            getApiService().postFeedback(title, body, section, images, okHook, failHook);
        }
    }

    /**
     * The cast assumes the host activity is a SlidingMenuActivity; any other host throws
     * ClassCastException.
     */
    void goBack() {
        ((SlidingMenuActivity) getActivity()).onBackPressed();
    }

    ProgressDialog mProgressDialog;
    Uri mImageCaptureUri;
    /**
     * Of the three entries, index 0 opens the camera and index 1 the gallery. Index 2 matches
     * neither branch, so choosing it just closes the dialog.
     */
    void addImage() {
        final String [] items = new String [] {"Сделать фото", "Выбрать из фотогалереи", "Отменить"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (getActivity(), android.R.layout.select_dialog_item,items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Добавить изображение");
        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                if ( item == 0 ) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The millisecond timestamp gives every capture a new file name. The URI is
                    // kept in the field because the PICK_FROM_CAMERA result reuses it rather than
                    // reading it from the returned Intent.
                    mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_avatar_"+String.valueOf(System.currentTimeMillis())+".jpg"));
                    Log.d("SBE/Extra", mImageCaptureUri.toString());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } if ( item == 1 ) {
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


    /**
     * These request codes and Crop.REQUEST_CROP select the branch in onActivityResult, so the
     * values must stay distinct.
     */
    private final static int CROP_FROM_CAMERA = 2;
    private final static int PICK_FROM_FILE = 3;
    private final static int PICK_FROM_CAMERA = 1;

    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {

        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return;



        switch (requestCode) {
            case PICK_FROM_FILE:
                // A gallery pick replaces mImageCaptureUri with the chosen content URI, so doCrop
                // works on that image instead of an earlier capture.
                mImageCaptureUri = data.getData();
                doCrop();
                break;
            case PICK_FROM_CAMERA:
                // For the camera, mImageCaptureUri already points at the file named in addImage,
                // where the camera wrote the photo.
                doCrop();
                break;
            // Result of the Crop activity
            case Crop.REQUEST_CROP:
                // The crop result comes back in the "output" extra. Its path is used as a local
                // file path for the upload.
                Uri cropped = (Uri) data.getParcelableExtra("output");
                Log.d("SBE/Crop", "OUT:" + data + ":" + cropped);
                doAddImage(cropped.getPath());
                break;
        }

    }
    void doCrop() {
        // The cropped file reuses the source's extension, so a source ending in ".jpg" gives
        // "cropped_avatar_<millis>.jpg". A source path with no extension yields an empty string,
        // and the name then ends in a bare dot.
        String fileExtension = FilenameUtils.getExtension(mImageCaptureUri.getPath());
        Uri targetUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped_avatar_" + String.valueOf(System.currentTimeMillis()) +"."+fileExtension));
        Log.d("SBE/doCrop", "IN:"+mImageCaptureUri+":"+targetUri.toString());
        // The output is capped at 600 by 1024. Passing this fragment to start routes the result
        // back to this fragment's onActivityResult under Crop.REQUEST_CROP.
        new Crop(mImageCaptureUri)
                .output( targetUri)
                .withMaxSize(600, 1024)
                .start(getActivity(), this);
    }
    void doAddImage(String path) {

        ApiResponseRunnable okHook = new ApiResponseRunnable() {
            public void run() {
                mProgressDialog.dismiss();
                // The placeholder shows until imgLoader replaces it with the downloaded image. The
                // view is tagged with its URL so it can be matched to its entry in images.
                ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.temp_image, imageContainer, false);
                iv.setImageResource(R.drawable.ic_photo_unselected);
                // The URL is read from the "url" field of the "data" object in the upload
                // response. The same string is both sent with the note and used to display the
                // thumbnail.
                String url = response.data.optJSONObject("data").optString("url");
                images.add(url);
                iv.setTag(url);
                imageContainer.addView(iv);
                imgLoader.DisplayImage(url, R.drawable.ic_photo_unselected, iv);
            }
        };

        ApiResponseRunnable failHook = new ApiResponseRunnable() {
            public void run() {
                mProgressDialog.dismiss();
                Dialog dlg = ViewUtils.createToastDialog(getActivity(), "Не удалось отправить изображение", Toast.LENGTH_LONG);
                dlg.show();
            }
        };

        mProgressDialog.show();
        getApiService().postFileUpload(path, okHook, failHook);
    }
}
