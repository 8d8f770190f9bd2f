package ru.telrenor.exhibition.event.ui.dataload;

import android.app.Activity;
import android.os.Bundle;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.mea.gpr2017.R;

/**
 * Shows the loading screen while DataLoadTask loads the user and the conference. The task is
 * kept on the application, so a re-created screen takes over the running one.
 */
public class DataLoadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_load);

        DataLoadTask task = EventApplication.getInstance().getDataTask();
        if (task == null) {
            task = new DataLoadTask(this);
            EventApplication.getInstance().setDataTask(task);
            task.execute();
        } else {
            task.setActivity(this);
        }
    }
}
