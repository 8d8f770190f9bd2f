/*
 * Click handler that opens the report tab for the poll's linked report. It passes report_id in the
 * arguments and puts the fragment on top of the SlidingMenuActivity content.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.telrenor.exhibition.event.ui.slidingmenu.content.report.ReportTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;

class ReportDetailsClickListener implements View.OnClickListener{

    final PollFormFragment fragment;

    ReportDetailsClickListener(PollFormFragment fragment){
        this.fragment = fragment;
    }
    
    public void onClick(View v){
        Bundle args = new Bundle();
        // Reads poll at click time, so the form fragment must already have set it in onCreateView.
        args.putInt("report_id", fragment.poll.report_id);
        Fragment reportF = new ReportTabFragment();
        reportF.setArguments(args);
        ((SlidingMenuActivity)fragment.getActivity()).putContentOnTop(reportF);

    }



}
