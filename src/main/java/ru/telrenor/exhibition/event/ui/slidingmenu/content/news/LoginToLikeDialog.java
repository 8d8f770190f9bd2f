/*
 * Shows a small dialog built from the login-to-like layout, with a transparent window background
 * and two buttons. The recover button closes the dialog and puts an ExitFragment on top of the
 * hosting sliding-menu activity's content. The cancel button only closes it.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.news;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.mea.gpr2017.R;

public class LoginToLikeDialog extends Dialog {
    public NewsDatailFragment detailFragment;
    private Context mContext;


    public LoginToLikeDialog(final Context context) {
        super(context);

        setContentView(R.layout.dialog_login_to_like);
        // The context is kept so the recover button can cast it to SlidingMenuActivity, so the
        // dialog must be created from that activity or the click throws ClassCastException.
        mContext = context;
        findViewById(R.id.buttonRecover).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LoginToLikeDialog.this.dismiss();
                ((SlidingMenuActivity) mContext).putContentOnTop(new ExitFragment());

            }
        });
        findViewById(R.id.buttoncCancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LoginToLikeDialog.this.dismiss();
                
            }
        });
        // A transparent window background lets only the inflated layout show, not the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

}
