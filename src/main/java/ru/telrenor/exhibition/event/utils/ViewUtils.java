package ru.telrenor.exhibition.event.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.telrenor.exhibition.event.application.EventApplication;

/**
 * Dialogs, HTML preparation and view lookups shared by the screens.
 */
public class ViewUtils {

    public static AlertDialog createToastDialog(Context ctx, int textResId, int duration) {
        return createToastDialog(ctx, ctx.getString(textResId), duration);
    }

    public static AlertDialog createToastDialog(Context ctx, String text, int duration) {
        return createToastDialog(ctx, text, duration, 0);
    }

    /**
     * A toast-like message box, not shown yet: once shown it closes itself after the toast
     * duration (Toast.LENGTH_LONG or LENGTH_SHORT), or earlier on a tap. iconResId 0 means no icon.
     */
    public static AlertDialog createToastDialog(Context ctx, String text, int duration, int iconResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        TextView textView = new TextView(builder.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                ctx.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
            textView.setCompoundDrawablePadding(padding / 2);
        }
        final AlertDialog dialog = builder.setView(textView).create();
        dialog.setCanceledOnTouchOutside(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final long delay = duration == Toast.LENGTH_LONG ? 3500 : 2000;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may be gone by now; then there is nothing to close.
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                            Log.d("SBE/ToastDialog", ex.getMessage(), ex);
                        }
                    }
                }, delay);
            }
        });
        return dialog;
    }

    /**
     * Shows a server message: header as the dialog title, then title and text. With jumpTitle
     * and jumpHook a button runs the hook. compulsoryClose makes the dialog ignore back and
     * outside taps, and leaves only the jump button when there is one.
     */
    public static Dialog showBackendNotification(Activity act, String header, String title, String text,
                                                 String jumpTitle, final Runnable jumpHook, boolean compulsoryClose) {
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            message.append(title);
        }
        if (!TextUtils.isEmpty(text)) {
            if (message.length() > 0) {
                message.append("\n\n");
            }
            message.append(text);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act)
                .setTitle(header)
                .setMessage(message.toString())
                .setCancelable(!compulsoryClose);
        boolean hasJump = jumpTitle != null && jumpHook != null;
        if (hasJump) {
            builder.setPositiveButton(jumpTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    jumpHook.run();
                }
            });
        }
        if (!(compulsoryClose && hasJump)) {
            builder.setNegativeButton("Закрыть", null);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Makes pictures in server HTML fit the width and open full screen on a tap, through the
     * "Android" JavaScript interface (showImage) of the screens that register one.
     */
    public static String hackImg(String html) {
        if (html == null) {
            html = "";
        }
        return "<style>img {max-width: 100%; height: auto;}</style>"
                + html.replaceAll("(?i)<img\\b", "<img onclick=\"Android.showImage(this.src)\"");
    }

    /**
     * Shows the picture at this URL over the whole screen; a tap closes it.
     */
    public static void showFullScreenPhoto(Activity act, String image) {
        final Dialog dialog = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(act);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        imageView.setTag(image);
        EventApplication.getInstance().getLargeImageLoader().DisplayImage(image, 0, imageView);
        dialog.show();
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * A view id not used by aapt's ids (those have a non-zero top byte), like View.generateViewId.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Every view below root, in child order, whose tag under tagKey equals value.
     */
    public static List<View> getViewsByTag(ViewGroup root, int tagKey, Object value) {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (value.equals(child.getTag(tagKey))) {
                views.add(child);
            }
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tagKey, value));
            }
        }
        return views;
    }
}
