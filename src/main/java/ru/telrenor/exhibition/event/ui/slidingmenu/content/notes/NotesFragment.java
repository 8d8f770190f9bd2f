/*
 * Lists the user's locally stored report notes, each row with a checkbox. The adapter, which is
 * also the check listener, keeps the ids of ticked notes in mChecked. The send button passes those
 * ids to postOwnNotes only when the profile e-mail is valid, and otherwise shows a toast. Notes
 * are read once, when the view is created, and the blank slate shows only when there are none. A
 * click anywhere on a row toggles its checkbox, so the whole row selects the note.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.notes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.telrenor.exhibition.event.model.ReportNote;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.DbHelper;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.gpr2017.R;

/**
 * The user's own report notes from the local database. Ticked notes are e-mailed to the user with
 * postOwnNotes.
 */
public class NotesFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_notes;
    private static int mItemIconSmall = R.drawable.ic_menu_notes_small;

    /**
     * True when the event's content visibility settings enable the notes section.
     */
    public static boolean isVisibleForUser() {
        return getEventInfo().contentVisibility.getNotes();
    }

    /** Ids of the ticked notes */
    HashSet<Integer> mChecked = new HashSet<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.fragment_notes, container, false);

        // An empty condition selects every note.
        List<ReportNote> notes = DbHelper.getOwnNotes(getActivity(), "");

        out.findViewById(R.id.notes_blank_slate).setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) out.findViewById(R.id.notes_list)).setAdapter(new NotesAdapter(notes));

        out.findViewById(R.id.send_notes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with materials, the notes go to the e-mail in the user's profile.
                if (getUserInfo().me.emailIsValid()) {
                    // A new ArrayList is passed, so later ticks in mChecked don't alter what was
                    // handed over; the ids come in HashSet iteration order.
                    getApiService().postOwnNotes(new ArrayList<Integer>(mChecked));
                    // The success toast shows as soon as the call is made; no server reply is
                    // awaited here.
                    ViewUtils.createToastDialog(getActivity(), getString(R.string.notes_sent_successfully), Toast.LENGTH_LONG).show();
                } else {
                    ViewUtils.createToastDialog(getActivity(), "Укажите корректный email в профиле", Toast.LENGTH_LONG).show();
                }
            }
        });
        return out;
    }

    /**
     * Each row's checkbox carries its note id as a tag. getView rebuilds the check state from
     * mChecked, so ticks survive row recycling and scrolling.
     */
    class NotesAdapter extends ArrayAdapter<ReportNote> implements CompoundButton.OnCheckedChangeListener {

        public NotesAdapter(List<ReportNote> notes) {
            super(getActivity(), R.layout.list_item_note, notes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may come in with another note's texts, tag and listeners, so
            // everything below is set again for this position.
            View view = convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_note, null);
            ReportNote note = getItem(position);

            ((TextView) view.findViewById(R.id.note_title)).setText(note.title);
            ((TextView) view.findViewById(R.id.note_body)).setText(note.body);
            // Stays empty if parsing or formatting throws, so a bad date shows as a blank line and
            // the row still renders.
            String date = "";
            try {
                date = Utils.formatEventDateTime(Utils.parseDateTimeMinute(note.date));
            } catch (Exception ex) {
                Log.e("SBE/Notes", ex.getMessage(), ex);
            }
            ((TextView) view.findViewById(R.id.note_date)).setText(date);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.note_checkbox);
            // The listener is detached while a recycled row gets this note's state.
            checkBox.setOnCheckedChangeListener(null);
            // onCheckedChanged reads the id from this tag, so it must name the note now bound to
            // the row before the listener is attached again.
            checkBox.setTag(note.id);
            checkBox.setChecked(mChecked.contains(note.id));
            checkBox.setOnCheckedChangeListener(this);
            // A tap on the row body toggles the checkbox, which fires onCheckedChanged just like a
            // direct tap on the box.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag holds the boxed note id, and remove matches it by equals. Adding an id
            // already present, or removing one that is absent, leaves the set as it was.
            if (isChecked)
                mChecked.add((Integer) buttonView.getTag());
            else
                mChecked.remove(buttonView.getTag());
        }
    }
}
