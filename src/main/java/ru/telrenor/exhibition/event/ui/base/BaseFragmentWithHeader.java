package ru.telrenor.exhibition.event.ui.base;

/**
 * Base of the screens about one report (argument "report_id"), shown under the report's header.
 */
public class BaseFragmentWithHeader extends BaseItemFragment {

    /**
     * Whether the report's description is shown in the header.
     */
    public boolean showDescription() {
        return false;
    }
}
