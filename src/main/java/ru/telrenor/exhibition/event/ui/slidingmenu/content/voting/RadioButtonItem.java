package ru.telrenor.exhibition.event.ui.slidingmenu.content.voting;

/**
 * Cell type of PollFormFragment's radio button matrix, a field the form keeps but never fills.
 */
class RadioButtonItem {
}
