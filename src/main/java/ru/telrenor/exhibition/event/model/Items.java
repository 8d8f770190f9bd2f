/*
 * Maps each menu item constant to the fragment class that shows its screen; callers pick a
 * constant and take its class from getValue. The enum keeps no state beyond that one class per
 * constant and needs no call order.
 */
package ru.telrenor.exhibition.event.model;

import ru.telrenor.exhibition.event.ui.slidingmenu.content.AboutAppFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.ExitFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.HelpFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MainFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.MaterialsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.OrgContactsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RatingFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.RefreshFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.StartFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.chats.ChatsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.expert.ExpertsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.feedback.FeedbackSectionsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.maps.MapsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.news.NewsListFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notes.NotesFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.notifications.NotificationsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.participants.ParticipantsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.partners.PartnersFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.profile.FragmentUserSettings;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.program.ProgramTabFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.ChecklistVotingsFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.content.voting.VotingsFragment;

/**
 * Constant names and declaration order carry behaviour: valueOf and name() depend on the spelling,
 * and ordinal() and values() depend on the order. Renaming or reordering constants changes what
 * lookups by name or by position return.
 */
public enum Items {
    item_chats(ChatsFragment.class),
    item_contacts(OrgContactsFragment.class),
    item_exit(ExitFragment.class),
    item_experts(ExpertsListFragment.class),
    item_help(HelpFragment.class),
    item_main(MainFragment.class),
    item_maps(MapsFragment.class),
    item_news(NewsListFragment.class),
    item_notes(NotesFragment.class),
    item_notifications(NotificationsFragment.class),
    item_participants(ParticipantsFragment.class),
    item_profile(FragmentUserSettings.class),
    item_program(ProgramTabFragment.class),
    item_refresh(RefreshFragment.class),
    item_start(StartFragment.class),
    item_votings(VotingsFragment.class),
    item_checklists(ChecklistVotingsFragment.class),
    item_feedback(FeedbackSectionsFragment.class),
    item_about(AboutAppFragment.class),
    item_partners(PartnersFragment.class),
    item_rating(RatingFragment.class),
    item_materials(MaterialsFragment.class);

    /**
     * Raw Class, so callers get no compile-time type and must cast anything they create from it.
     * Each constant binds its class once, in the constructor.
     */
    private final Class clazz;

    private Items(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns the class bound at declaration; for example, item_news.getValue() gives
     * NewsListFragment.class. Each of the 22 constants here has a distinct class.
     */
    public Class getValue() {
        return clazz;
    }
}
