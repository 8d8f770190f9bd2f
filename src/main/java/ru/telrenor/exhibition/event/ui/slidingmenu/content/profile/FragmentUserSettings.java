/*
 * Builds an editable profile form from the FIELDS table, reading and writing ContactInfo fields by
 * reflection. On save, the edited values and show flags go into a copy of the user, which is
 * posted together with any pending photo. A photo comes from the camera or gallery, passes through
 * the crop screen and waits in mPhoto. Choosing delete sets mDeletePhoto instead, and a successful
 * save clears both and reloads the user info. One non-cancelable progress dialog covers both the
 * save and the password request, and each success or failure hook dismisses it.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.ContactInfo;
import ru.telrenor.exhibition.event.service.ApiResponseRunnable;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * The user's own profile: the fields of getUserInfo().me with their show_* flags and the photo,
 * sent with postRegistration, and the password change sent with postPasswordChange.
 */
public class FragmentUserSettings extends BaseItemFragment {

    private static int mItemName = R.string.item_profile;
    private static int mItemIconSmall = R.drawable.ic_menu_profile_small;

    /**
     * True when the event's content visibility settings enable the profile.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getProfile();
    }

    /**
     * Edited ContactInfo fields: the field, its show_* flag (null when it has none) and the title
     * of the row. The company address parts share one flag.
     */
    static final String[][] FIELDS = {
            {"last_name", null, "Фамилия"},
            {"first_name", null, "Имя"},
            {"middle_name", null, "Отчество"},
            {"job_title", "show_job_title", "Должность"},
            {"company_name", "show_company_name", "Организация"},
            {"division", "show_division", "Подразделение"},
            {"contact_email", "show_email", "E-mail"},
            {"contact_phone", "show_phone", "Телефон"},
            {"site", "show_site", "Сайт"},
            {"about", null, "О себе"},
            {"company_profile", "show_company_profile", "Профиль организации"},
            {"company_email", "show_company_email", "E-mail организации"},
            {"company_phone", "show_company_phone", "Телефон организации"},
            {"company_zip", "show_company_address", "Индекс"},
            {"company_country", "show_company_address", "Страна"},
            {"company_city", "show_company_address", "Город"},
            {"company_address", "show_company_address", "Адрес"}
    };

    /**
     * Request codes for startActivityForResult; the crop result arrives under Crop.REQUEST_CROP in
     * the same switch, so these must differ from it.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 3;

    /**
     * Created in onCreateView and shared by saveProfile and changePassword; it can't be cancelled,
     * so only a request hook closes it.
     */
    ProgressDialog mProgressDialog;
    /**
     * The image to crop: the camera's target file, set before the camera starts, or the gallery
     * item from the result. doCrop reads it.
     */
    Uri mImageCaptureUri;
    /** The cropped photo waiting to be sent, or null */
    File mPhoto;
    /**
     * Set by the delete option; cleared by a new cropped photo or a successful save.
     */
    boolean mDeletePhoto = false;
    /**
     * Holds one row per FIELDS entry in the same order, so saveProfile finds the row for FIELDS[i]
     * as child i.
     */
    ViewGroup mFieldsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the click listeners can reach the password boxes and the allow_chat box when
        // they fire.
        final View out = inflater.inflate(R.layout.fragment_user_settings, container, false);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.news_sending_request));

        ContactInfo me = getUserInfo().me;
        mFieldsContainer = (ViewGroup) out.findViewById(R.id.profile_fields);
        for (String[] field : FIELDS) {
            View row = inflater.inflate(R.layout.user_settings_field, mFieldsContainer, false);
            ((TextView) row.findViewById(R.id.field_title)).setText(field[2]);
            // The value is read from the ContactInfo field named in column 0; a null value, or the
            // text "null", shows as an empty box.
            String value = (String) getField(me, field[0]);
            ((EditText) row.findViewById(R.id.field_value)).setText(value == null || "null".equals(value) ? "" : value);
            CheckBox show = (CheckBox) row.findViewById(R.id.field_show);
            // Fields without a show flag hide the checkbox, and saveProfile reads the box only
            // when column 1 is set.
            if (field[1] == null) {
                show.setVisibility(View.GONE);
            } else {
                // The reflected value is cast and unboxed, so every show_* field must hold a
                // non-null boolean.
                show.setChecked((Boolean) getField(me, field[1]));
            }
            mFieldsContainer.addView(row);
        }
        ((CheckBox) out.findViewById(R.id.allow_chat)).setChecked(me.allow_chat);

        showPhoto((ImageView) out.findViewById(R.id.profile_photo), me.photo_url);
        out.findViewById(R.id.profile_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });

        out.findViewById(R.id.profile_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile(out);
            }
        });

        out.findViewById(R.id.password_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(((EditText) out.findViewById(R.id.password_old)).getText().toString(),
                        ((EditText) out.findViewById(R.id.password_new)).getText().toString());
            }
        });

        return out;
    }

    /**
     * Loads a remote photo only for a URL starting with http, with the no-photo image as
     * placeholder; null or any other value shows the placeholder. The tag is cleared first and set
     * again only when a URL is loaded.
     */
    void showPhoto(ImageView image, String url) {
        image.setTag(null);
        if (url != null && url.startsWith("http")) {
            image.setTag(url);
            EventApplication.getInstance().getImageLoader().DisplayImage(url, R.drawable.ic_profile_no_photo, image);
        } else {
            image.setImageResource(R.drawable.ic_profile_no_photo);
        }
    }

    /**
     * Reads a ContactInfo field by name; getField finds only public fields, and any failure is
     * rethrown as a RuntimeException, so every name in FIELDS must match a public field.
     */
    static Object getField(ContactInfo contact, String name) {
        try {
            return ContactInfo.class.getField(name).get(contact);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes a field by name; the value must fit the field's type (a String for values, a Boolean
     * for flags), or the failure is rethrown as a RuntimeException.
     */
    static void setField(ContactInfo contact, String name, Object value) {
        try {
            ContactInfo.class.getField(name).set(contact, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A copy of me gets the edited values, so me itself changes only when the server has taken
     * them and the user info is loaded again.
     */
    void saveProfile(View out) {
        // The copy is built by passing me's string form to ContactInfo's String constructor.
        ContactInfo user = new ContactInfo(getUserInfo().me.toString());
        for (int i = 0; i < FIELDS.length; i++) {
            View row = mFieldsContainer.getChildAt(i);
            // Values are trimmed, and an empty box is stored as an empty string, not null.
            setField(user, FIELDS[i][0], ((EditText) row.findViewById(R.id.field_value)).getText().toString().trim());
            if (FIELDS[i][1] != null) {
                setField(user, FIELDS[i][1], ((CheckBox) row.findViewById(R.id.field_show)).isChecked());
            }
        }
        user.allow_chat = ((CheckBox) out.findViewById(R.id.allow_chat)).isChecked();
        // A null photo_url with no new photo makes postRegistration ask the server to delete it.
        if (mDeletePhoto) {
            user.photo_url = null;
        }

        // Clearing mPhoto and mDeletePhoto here means a later save won't resend the same file or
        // repeat the delete.
        ApiResponseRunnable okHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                mPhoto = null;
                mDeletePhoto = false;
                // The new data, photo URL included, comes back with the user info.
                getApiService().getUpdateForUserInfo(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed in any case; the photo refresh and the toast
                        // happen only while the fragment still has an activity.
                        mProgressDialog.dismiss();
                        if (getActivity() != null) {
                            // The reloaded photo_url replaces the locally shown cropped image.
                            showPhoto((ImageView) getView().findViewById(R.id.profile_photo), getUserInfo().me.photo_url);
                            ViewUtils.createToastDialog(getActivity(), getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };
        ApiResponseRunnable failHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                // The server's own message is shown when there is one; null falls back to the
                // generic failure text.
                String message = getApiMessage();
                ViewUtils.createToastDialog(getActivity(), message != null ? message : getString(R.string.news_request_failed),
                        Toast.LENGTH_LONG).show();
            }
        };
        // Shown before the request, so the dialog blocks further taps until a hook runs.
        mProgressDialog.show();
        // A null mPhoto means no new photo is sent; after a delete, the copy also has a null
        // photo_url.
        getApiService().postRegistration(user, mPhoto, okHook, failHook);
    }

    /** The login is the signed-in user's own e-mail. */
    void changePassword(String oldPassword, String newPassword) {
        String login = getUserInfo().me.contact_email;

        Runnable okHook = new Runnable() {
            @Override
            public void run() {
                // Both boxes are cleared only on success, so a failed attempt keeps what the user
                // typed.
                mProgressDialog.dismiss();
                ((EditText) getView().findViewById(R.id.password_old)).setText("");
                ((EditText) getView().findViewById(R.id.password_new)).setText("");
                ViewUtils.createToastDialog(getActivity(), getString(R.string.password_changed), Toast.LENGTH_LONG).show();
            }
        };
        ApiResponseRunnable failHook = new ApiResponseRunnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                // The server's message is preferred; null falls back to the password failure text.
                String message = getApiMessage();
                ViewUtils.createToastDialog(getActivity(), message != null ? message : getString(R.string.password_change_failed),
                        Toast.LENGTH_LONG).show();
            }
        };
        mProgressDialog.show();
        getApiService().postPasswordChange(oldPassword, newPassword, login, okHook, failHook);
    }

    void choosePhoto() {
        // The chosen position comes to onClick as item: 0 is the camera, 1 the gallery and 2
        // delete. 3, cancel, matches no branch and only closes the list.
        final String[] items = {"Сделать фото", "Выбрать из фотогалереи", "Удалить фото", "Отменить"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Фото профиля");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a timestamped file on external storage. Its Uri is kept
                    // in mImageCaptureUri, since the camera branch of onActivityResult reads no
                    // Uri from the result.
                    mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    try {
                        // Without a camera app, the exception is only printed and the dialog
                        // simply closes.
                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (item == 1) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The gallery result brings its own Uri in data, which onActivityResult stores
                    // before cropping.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_using)), PICK_FROM_FILE);
                }
                // The photo is deleted on the server only when the profile is saved.
                if (item == 2) {
                    // A cropped photo not yet saved is dropped, so the delete takes its place for
                    // the next save.
                    mPhoto = null;
                    mDeletePhoto = true;
                    ((ImageView) getView().findViewById(R.id.profile_photo)).setImageResource(R.drawable.ic_profile_no_photo);
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, for any request, are ignored, and the photo state stays as
        // it was.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case PICK_FROM_FILE:
                mImageCaptureUri = data.getData();
                doCrop();
                break;
            case PICK_FROM_CAMERA:
                // The camera wrote to the file named in mImageCaptureUri in choosePhoto, so the
                // crop starts from it.
                doCrop();
                break;
            // result of the Crop activity
            case Crop.REQUEST_CROP:
                // The crop screen returns the cropped file's Uri in the output extra.
                Uri cropped = (Uri) data.getParcelableExtra("output");
                Log.d("SBE/Crop", "OUT:" + data + ":" + cropped);
                // Only the local file is kept until the next save, and a new photo cancels a
                // pending delete.
                mPhoto = new File(cropped.getPath());
                mDeletePhoto = false;
                ImageView image = (ImageView) getView().findViewById(R.id.profile_photo);
                // Cleared as in showPhoto, since the view now shows a local file and not a URL.
                image.setTag(null);
                image.setImageURI(cropped);
                break;
        }
    }

    void doCrop() {
        // The cropped file keeps the source's extension: a source ending in .jpg gives
        // cropped_avatar_<millis>.jpg, and a path without one gives a name ending in a bare dot.
        String ext = FilenameUtils.getExtension(mImageCaptureUri.getPath());
        Uri outputUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "cropped_avatar_" + String.valueOf(System.currentTimeMillis()) + "." + ext));
        // The crop is limited to 600 wide and 1024 tall, and its result comes back to this
        // fragment's onActivityResult under Crop.REQUEST_CROP.
        new Crop(mImageCaptureUri).output(outputUri).withMaxSize(600, 1024).start(getActivity(), this);
    }
}
