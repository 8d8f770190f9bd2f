/*
 * Shows a comment form whose send button reads the typed text. Blank input gets a toast, and other
 * text closes the dialog and goes to postComment. By default postComment forwards the text to
 * detailFragment, and a subclass can override it to send the text elsewhere.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Comment form for a news item: buttonSend hands the text to detailFragment.postComment and
 * closes the dialog; buttonCancel only closes it.
 */
public class AddCommentDialog extends Dialog {
    /**
     * Assigned by the caller after construction; postComment uses it without a null check, so it
     * has to be set before send can be tapped.
     */
    public NewsDatailFragment detailFragment;

    public AddCommentDialog(final Context context) {
        super(context);

        setContentView(R.layout.dialog_add_comment);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The raw text is kept for posting; it is trimmed only for the blank check, so
                // spaces around a real comment are passed on as typed.
                String text = ((EditText) findViewById(R.id.comment_text)).getText().toString();
                // A blank comment is refused and the dialog stays open.
                if (TextUtils.isEmpty(text.trim())) {
                    ViewUtils.createToastDialog(context, context.getString(R.string.comment_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                // The dialog is closed before posting, so it is already gone by the time
                // postComment runs or fails.
                AddCommentDialog.this.dismiss();
                postComment(text);
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddCommentDialog.this.dismiss();
            }
        });
        // A transparent window background replaces the platform's default dialog background behind
        // the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Overridable hook: the feedback form's subclass replaces it to post to its own detail
     * fragment instead of detailFragment.
     */
    protected void postComment(String text) {
        detailFragment.postComment(text);
    }

}
