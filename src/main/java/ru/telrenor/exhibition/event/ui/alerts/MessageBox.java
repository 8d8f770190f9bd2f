/*
 * Puts the intent's message string into the text view and closes itself when the OK view is
 * tapped, returning no data to whoever started it.
 */
package ru.telrenor.exhibition.event.ui.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.telrenor.mea.gpr2017.R;

/**
 * Shows one message, given as the "message" extra, until the user closes it.
 */
public class MessageBox extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_box);

        ((TextView) findViewById(R.id.messageBoxText)).setText(getIntent().getStringExtra("message"));
        findViewById(R.id.messageBoxOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No setResult is called, so a caller that used startActivityForResult gets
                // RESULT_CANCELED.
                finish();
            }
        });
    }
}
