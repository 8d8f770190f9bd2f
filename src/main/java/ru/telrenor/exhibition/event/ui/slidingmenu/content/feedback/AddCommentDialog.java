package ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback;

import android.content.Context;

/**
 * Comment form for a feedback item, as the news one: the text goes to detailFragment.postComment.
 */
public class AddCommentDialog extends ru.telrenor.exhibition.event.ui.slidingmenu.content.news.AddCommentDialog {
    public FeedbackDetailFragment detailFragment;

    public AddCommentDialog(Context context) {
        super(context);
    }

    @Override
    protected void postComment(String text) {
        detailFragment.postComment(text);
    }
}
