/*
 * Builds the pages of a small horizontal pager that shows one schedule item in the program list.
 * The page count is fixed at construction. With a count of one, instantiateItem inflates the
 * compact card from initItemMain. Otherwise page 0 is the reminder picker from initItemReminder
 * and each later page is the full card from initItemMainFull. Every page is tagged with the item,
 * and user actions go out through the four ProgramListAdapter listeners, which are read only when
 * a click or check change happens. Padding, date and previous-item settings are read only while a
 * page is built, and updateAdapter and switchFavouriteSession restyle a page that already exists.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.telrenor.exhibition.event.model.ViewableScheduleItem;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/**
 * Pager of a single schedule item: one page (the plain item), or the reminder choice followed by
 * the full item. The item and the favourites flag are fixed at construction; the preceding item
 * can be swapped later.
 */
public class ListItemPagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final ViewableScheduleItem mItem;
	/**
	 * Package-visible, and also settable through setPrevItem. It is read only by initItemMainFull
	 * to decide whether a group divider goes above the card.
	 */
	ViewableScheduleItem mPrevItem;
	/**
	 * A value of 1 selects the compact single page. Any other value gives a reminder page followed
	 * by full cards.
	 */
	private final int mItemsNumber;

	private final boolean mFromFavourites; // Сообщения, из раздела "Мое расписание"

	private ProgramListAdapter.OnSubitemsListener mOnSubitemsListener;
	private ProgramListAdapter.OnItemClickListener mOnItemClickListener;
	private ProgramListAdapter.OnReminderChangeListener mOnReminderChangeListener;
	private ProgramListAdapter.OnFavoriteChangeListener mOnFavoriteChangeListener;

	/**
	 * When true, the compact card loses its arrow and its click handler, and the full card drops
	 * all padding.
	 */
	private boolean mZeroPadding = false;
	/**
	 * Ordinal shown on the compact card. Zero or a negative value hides the ordinal view.
	 */
	private int mPosition = 0;

	/**
	 * When true, the full card shows the item's formatted date and hides the place line.
	 */
	private boolean mNeedDate = false;

	int mLayout = R.layout.program_list_item_simple;

	public ListItemPagerAdapter(final Context context, final ViewableScheduleItem item,
			final int itemsNumber, boolean fromFavourites,
			ViewableScheduleItem prevItem,
			int position)
	{
		super();
		mContext = context;
		mItem = item;
		mItemsNumber = itemsNumber;
		mPosition = position;
		mFromFavourites = fromFavourites;
		// Fetched once from the context and reused for every page this adapter inflates.
		mInflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mPrevItem = prevItem;
	}

	public void setOnSubitemsListener(final ProgramListAdapter.OnSubitemsListener onSubitemsListener) {
		mOnSubitemsListener = onSubitemsListener;
	}

	public void setOnItemClickListener(final ProgramListAdapter.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	// Обработчик события при изменении периода напоминаний
	public void setOnReminderChangeListener(final ProgramListAdapter.OnReminderChangeListener
														onReminderChangeListener) {
		mOnReminderChangeListener = onReminderChangeListener;
	}

	// Обработчик события при добавлении сообщения в избранное или удаление из избранного
	public void setOnFavoriteChangeListener(final ProgramListAdapter.OnFavoriteChangeListener
														onFavoriteChangeListener) {
		mOnFavoriteChangeListener = onFavoriteChangeListener;
	}

	/**
	 * Takes effect only for pages built after this call. Cards already on screen keep their
	 * current divider.
	 */
	public void setPrevItem(ViewableScheduleItem item) {
		mPrevItem = item;
	}

	public int getItemsNumber() {
		return mItemsNumber;
	}

	@Override
	public int getCount() { return mItemsNumber; }

	@Override
	public Object instantiateItem(View container, int position) {
		// Example: with a count of 2, position 0 is the reminder page and position 1 is the full
		// card. With a count of 3, positions 1 and 2 both get a full card of the same item.
		View view = (mItemsNumber == 1) ? initItemMain() : (position == 0 ? initItemReminder() : initItemMainFull());
		((ListeItmViewPager) container).addView(view, 0);
		// The page view is its own key, which is what isViewFromObject relies on.
		return view;
	}

	/**
	 * Swaps a full card to its placeholder, as initItemMainFull does for an unselected session in
	 * favourites. The null checks let it be called on pages whose layout has neither container,
	 * such as the compact or reminder page.
	 */
	public void switchFavouriteSession(final View view) {
		final LinearLayout linearLayoutMainContent = (LinearLayout)view.findViewById(R.id.linearLayoutMainContent);
		final LinearLayout linearLayoutMainContentDummy = (LinearLayout)view.findViewById(R.id.linearLayoutMainContentDummy);
		if (linearLayoutMainContent != null) {
			linearLayoutMainContent.setVisibility(View.GONE);
		}
		if (linearLayoutMainContentDummy != null) {
			linearLayoutMainContentDummy.setVisibility(View.VISIBLE);
		}
	}

	static class CellViewHolder {
		public View container;

		public LinearLayout linearLayoutTypeIndicator;
		public TextView textViewTitle;
		public TextView textViewDescription;
		public TextView textViewTime;
		public TextView textViewPlace;
		public ImageView imageViewCheck;
		public ImageView imageViewShowReports;
		public LinearLayout linearLayoutContent;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return view == (View)obj;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		ListeItmViewPager pager = (ListeItmViewPager)container;
		// Removes exactly the view that instantiateItem added for this key.
		pager.removeView((View)object);
	}

	public void setZeroPadding(boolean zeroPadding) {
		mZeroPadding = zeroPadding;
	}

	public void setNeedDate(boolean needDate) {
		mNeedDate = needDate;
	}

	public void setLayout(int layout) {
		mLayout = layout;
	}

	public View initItemMain()
	{
		// Inflated without a parent, so the pager supplies the layout params when the view is
		// added.
		View view = mInflater.inflate(R.layout.program_list_item_simple, null);

		// Set title
		((TextView) view.findViewById(R.id.report_title)).setText(mItem.title);
		// Example: position 3 shows "3". Position 0 hides the ordinal view entirely.
		if (mPosition > 0) {
			((TextView) view.findViewById(R.id.ordinal)).setText(String.valueOf(mPosition));

		} else {
			((TextView) view.findViewById(R.id.ordinal)).setVisibility(View.GONE);
		}

		// When the time is hidden, the clock icon goes too, so no empty icon is left behind.
		if (!mItem.hide_time) {
			((TextView) view.findViewById(R.id.report_date_time)).setText(mItem.getTimeInterval());
		} else {
			view.findViewById(R.id.report_date_time).setVisibility(View.GONE);
			view.findViewById(R.id.time_icon).setVisibility(View.GONE);
		}

		// TextUtils.isEmpty treats null and "" alike, so either value hides both the place text
		// and its icon.
		if (!TextUtils.isEmpty(mItem.place)) {
			((TextView) view.findViewById(R.id.report_place)).setText(mItem.place);
		} else {
			view.findViewById(R.id.location_icon).setVisibility(View.GONE);
			view.findViewById(R.id.report_place).setVisibility(View.GONE);
		}

		view.findViewById(R.id.info_wrapper).setBackgroundResource(R.drawable.poll_white_box);

		// The tag lets listeners that receive only the view recover the item.
		view.setTag(mItem);

		// Service items and zero-padding cards get neither the arrow nor any click handler.
		if (mItem.is_service || mZeroPadding) {
			view.findViewById(R.id.go_arrow).setVisibility(View.GONE);
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Sessions ignore taps on the compact card. A missing listener is tolerated.
					if (!mItem.isSession && (mOnItemClickListener != null)) {
						mOnItemClickListener.onItemClick(view);
					}
				}
			});
		}

		return view;
	}

	public View initItemMainFull()
	{
		final View view = mInflater.inflate(R.layout.program_list_item_main, null);
		if (mZeroPadding)
			view.setPadding(0, 0, 0, 0);

		// Date text is formatted by Utils.formatDateHumanEn and made visible only on request;
		// otherwise the layout's own visibility stands.
		if (mNeedDate) {
			TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);
			textViewDate.setText(Utils.formatDateHumanEn(mItem.date));
			textViewDate.setVisibility(View.VISIBLE);
		}

		view.setTag(mItem);
		final LinearLayout linearLayoutMainContent = (LinearLayout)view.findViewById(R.id.linearLayoutMainContent);
		final LinearLayout linearLayoutMainContentDummy = (LinearLayout)view.findViewById(R.id.linearLayoutMainContentDummy);

		// An unselected session in favourites shows only the placeholder. Returning early skips
		// all later setup, including the click handler; the tag is already set.
		if ((mItem.isSession && mFromFavourites) && !mItem.isSelected()) {
			linearLayoutMainContent.setVisibility(View.GONE);
			linearLayoutMainContentDummy.setVisibility(View.VISIBLE);
			return view;
		} else {
			linearLayoutMainContent.setVisibility(View.VISIBLE);
			linearLayoutMainContentDummy.setVisibility(View.GONE);
		}

		final View viewDivider = view.findViewById(R.id.viewDivider);
		// Same id as linearLayoutMainContent, so the background colour is applied to the main
		// content container.
		final LinearLayout linearLayoutContent = (LinearLayout)view.findViewById(R.id.linearLayoutMainContent);
		final View linearLayoutTypeIndicator = view.findViewById(R.id.linearLayoutTypeIndicator);
		final View linearLayoutTypePadding = view.findViewById(R.id.linearLayoutTypeIndicatorSubitem);
		final ImageView imageViewShowReports = (ImageView)view.findViewById(R.id.imageViewShowReports);
		final TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		final TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
		final TextView textViewTime = (TextView)view.findViewById(R.id.textViewTime);
		final TextView textViewPlace = (TextView)view.findViewById(R.id.textViewPlace);
		final ImageView imageViewCheck = (ImageView)view.findViewById(R.id.imageViewChech);
		final ImageView imageViewBlock = (ImageView)view.findViewById(R.id.imageViewBlock);

		// The divider marks the end of a group: the previous row was a session or subitem and this
		// row is not a subitem. Example: previous subitem and current plain report gives a
		// divider. Previous subitem and current subitem gives none, but outside favourites the
		// sub-divider shows.
		if ((mPrevItem != null)
				&& (mPrevItem.isSession || mPrevItem.isSubitem)
				&& !mItem.isSubitem)
		{
			viewDivider.setVisibility(View.VISIBLE);
		} else {
			viewDivider.setVisibility(View.GONE);
			if (mItem.isSubitem && !mFromFavourites)
				view.findViewById(R.id.viewSubDivider).setVisibility(View.VISIBLE);
		}

		linearLayoutContent.setBackgroundColor(mItem.getBackColor());
		linearLayoutTypeIndicator.setBackgroundColor(mItem.getForeColor());
		// Bar width is the session dimension for sessions, 0 for service items (which hides the
		// bar), and the report dimension otherwise.
		linearLayoutTypeIndicator.getLayoutParams().width = mItem.isSession ?
				view.getResources().getDimensionPixelSize(R.dimen.type_indicator_session) :
				(mItem.is_service ? 0
				: view.getResources().getDimensionPixelSize(R.dimen.type_indicator_report));

		// Extra indicator by case: a subitem gets padding, plus the sub-normal strip if it is a
		// service item. A non-subitem service item gets the normal strip. A plain report gets the
		// sub-normal strip. A top-level session gets none.
		if (mItem.isSubitem) {
			linearLayoutTypePadding.setVisibility(View.VISIBLE);
			if (mItem.is_service) {
				view.findViewById(R.id.linearLayoutTypeIndicatorSubnormal).setVisibility(View.VISIBLE);
			}
		} else if (mItem.is_service) {
			view.findViewById(R.id.linearLayoutTypeIndicatorNormal).setVisibility(View.VISIBLE);
		} else {
			if (!mItem.isSession) {
				view.findViewById(R.id.linearLayoutTypeIndicatorSubnormal).setVisibility(View.VISIBLE);
			}
		}

		// The expand arrow appears only for sessions outside favourites, and its direction follows
		// isOpened.
		imageViewShowReports.setVisibility(
				mItem.isSession
						&& !mFromFavourites
					? View.VISIBLE : View.GONE);

		imageViewShowReports.setImageResource(mItem.isOpened ? R.drawable.triangle_down : R.drawable.triangle_right);
		textViewTitle.setText(mItem.title);
		textViewDescription.setText(mItem.reportersList());


		if (TextUtils.isEmpty(mItem.reportersList())) {
			textViewDescription.setVisibility(View.GONE);
		} else
			textViewDescription.setVisibility(View.VISIBLE);

		// The fallback text only applies when a time is empty, and the visibility check below then
		// hides the view. So the placeholder never actually shows.
		textViewTime.setText(
				(!(mItem.start_time.isEmpty() || mItem.end_time.isEmpty())
						? mItem.start_time + " - " + mItem.end_time : "00:00-00:00"
				)
		);

		textViewTime.setVisibility(
				mItem.start_time.trim().isEmpty() || mItem.end_time.isEmpty() || mItem.hide_time ? View.GONE : View.VISIBLE);

		textViewPlace.setText(mItem.place);

		// The place is hidden when the date is shown or the place is blank after trimming.
		textViewPlace.setVisibility(!mNeedDate && !mItem.place.trim().isEmpty() ? View.VISIBLE : View.GONE);

		// INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
		imageViewCheck.setVisibility(!mItem.isSession && mItem.is_available ? View.VISIBLE : View.INVISIBLE);
		if (!mItem.isSession) {

			// A null or "none" registration mode uses the favourite icons (add/added). Any other
			// mode uses the register/registered pair.
			if ((mItem.registration_mode == null) || "none".equals(mItem.registration_mode)) {
				imageViewCheck.setImageResource((mItem.isSelected() ?
					R.drawable.ic_report_added : R.drawable.ic_report_add));
			} else {
				imageViewCheck.setImageResource(mItem.isSelected() ?
						R.drawable.ic_report_registered : R.drawable.ic_report_register);
			}

			imageViewCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes this adapter and the whole card, not the icon, so the receiver can
					// read the tag and call updateAdapter on the card.
					mOnFavoriteChangeListener.onFavoriteChanged(ListItemPagerAdapter.this, view);
				}
			});
		}

		// Always hidden here but still takes its space in the layout.
		imageViewBlock.setVisibility(View.INVISIBLE);

		final TextView textViewQuotaValue = (TextView)view.findViewById(R.id.textViewQuotaValue);
		final TextView textViewQuotaTitle = (TextView)view.findViewById(R.id.textViewQuotaTitle);
		final TextView textViewRegistrationStatus = (TextView)view.findViewById(R.id.textViewRegistrationStatus);

		// There is no registration block for sessions, for items with no registration mode or
		// "none", or for unavailable items.
		if (mItem.isSession || (mItem.registration_mode == null) || "none".equals(mItem.registration_mode) || !mItem.is_available) {
			textViewQuotaTitle.setVisibility(View.GONE);
			textViewQuotaValue.setVisibility(View.GONE);
			textViewRegistrationStatus.setVisibility(View.GONE);
		} else {
			// "closed" shows the closed text in red. Any other mode shows the open text in the
			// layout's default colour.
			if ("closed".equals(mItem.registration_mode)) {
				textViewRegistrationStatus.setText(R.string.registration_closed);
				textViewRegistrationStatus.setTextColor(
						textViewRegistrationStatus.getResources().getColor(R.color.specific_red));
			} else {
				textViewRegistrationStatus.setText(R.string.registration_open);
			}
			// Example: remaining_quota 0 hides both quota views, and 5 shows "5" next to the quota
			// title.
			if (mItem.hide_quota || (mItem.remaining_quota <= 0)) {
				textViewQuotaTitle.setVisibility(View.GONE);
				textViewQuotaValue.setVisibility(View.GONE);
			} else {
				textViewQuotaValue.setText(String.valueOf(mItem.remaining_quota));
			}

			// When registration is closed and the user is not registered, the check icon and quota
			// are hidden, but the closed status text stays.
			if ("closed".equals(mItem.registration_mode) && !mItem.isSelected()) {
				imageViewCheck.setVisibility(View.INVISIBLE);
				textViewQuotaTitle.setVisibility(View.GONE);
				textViewQuotaValue.setVisibility(View.GONE);
			}
		}


		// Service items and sessions in favourites get no card-level click handler.
		if (!mItem.is_service && !(mItem.isSession && mFromFavourites)) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The triangle is flipped from the current isOpened before notifying. This
					// method does not change isOpened itself.
					if (mItem.isSession && (mOnSubitemsListener != null)) {
						final ImageView imageViewShowReports = (ImageView)view.findViewById(R.id.imageViewShowReports);
						if (mItem.isOpened) {
							imageViewShowReports.setImageResource(R.drawable.triangle_right);
							mOnSubitemsListener.onCloseSubitems(view);
						}
						else {
							imageViewShowReports.setImageResource(R.drawable.triangle_down);
							mOnSubitemsListener.onOpenSubitems(view);
						}
					} else if (!mItem.isSession && (mOnItemClickListener != null)) {
						mOnItemClickListener.onItemClick(view);
					}
				}
			});
		}

		View sectionTitleWrapper = view.findViewById(R.id.section_wrapper);
		// The section header needs a category, and service items never show one.
		if (mItem.is_service || mItem.category == null) {
			sectionTitleWrapper.setVisibility(View.GONE);
		} else {
			sectionTitleWrapper.setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.textViewSectionTitle)).setText(mItem.category.name);
		}

		return view;
	}

	private View initItemReminder() {
		final View view = mInflater.inflate(R.layout.program_list_item_reminder, null);
		view.setTag(mItem);
		final View viewDivider = view.findViewById(R.id.viewDivider);
		final View viewCover = view.findViewById(R.id.imageViewCover);
		final RadioGroup radioGroupRemind = (RadioGroup) view.findViewById(R.id.radioGroupRemind);
		// Subitems can set a reminder only once they are favourites. Otherwise a cover lies over
		// the group and the group is disabled.
		final boolean enabled = (mItem.isFavorite || !mItem.isSubitem);

		viewDivider.setVisibility(mItem.isSubitem ? View.VISIBLE : View.GONE);
		viewCover.setVisibility(enabled ? View.GONE : View.VISIBLE);
		radioGroupRemind.setEnabled(enabled);

        // The initial check is set before the listener is attached, so building the page does not
        // fire onReminderChanged.
        setRadioGroupRemind(view);

		radioGroupRemind.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Without a listener the choice is not stored in mItem.remind either.
				if (mOnReminderChangeListener != null) {
					// Any other checked id leaves remind unchanged but still notifies the
					// listener.
					switch (checkedId)
					{
						case R.id.radioButtonRNo:
							mItem.remind = ViewableScheduleItem.Reminding.r_no;
							break;
						case R.id.radioButtonR15:
							mItem.remind = ViewableScheduleItem.Reminding.r_15;
							break;
						case R.id.radioButtonR30:
							mItem.remind = ViewableScheduleItem.Reminding.r_30;
							break;
						case R.id.radioButtonR60:
							mItem.remind = ViewableScheduleItem.Reminding.r_60;
							break;
					}
					mOnReminderChangeListener.onReminderChanged(view);
				}
			}
		});

		return view;
	}

	private void setRadioGroupRemind(final View view) {
		final RadioGroup radioGroupRemind = (RadioGroup) view.findViewById(R.id.radioGroupRemind);
		final boolean enabled = (mItem.isFavorite || !mItem.isSubitem);
		// Buttons are matched to reminder options by child index. Example: child 2 is enabled only
		// if reminderAvailable(2) is true and the group is enabled.
		for (int i = 0; i < radioGroupRemind.getChildCount(); ++i) {
			radioGroupRemind.getChildAt(i).setEnabled(enabled && mItem.reminderAvailable(i));
		}
		// A disabled group is forced to "no reminder" whatever value remind holds.
		if (enabled)
			switch (mItem.remind) {
				case r_no: ((RadioButton)view.findViewById(R.id.radioButtonRNo)).setChecked(true); break;
				case r_15: ((RadioButton)view.findViewById(R.id.radioButtonR15)).setChecked(true); break;
				case r_30: ((RadioButton)view.findViewById(R.id.radioButtonR30)).setChecked(true); break;
				case r_60: ((RadioButton)view.findViewById(R.id.radioButtonR60)).setChecked(true); break;
			}
		else
			((RadioButton)view.findViewById(R.id.radioButtonRNo)).setChecked(true);
	}

	private View initItemChangeFavorite() {
		// Builds a change-favourite page with the item tag and the same subitem divider rule as
		// the reminder page.
		final View view = mInflater.inflate(R.layout.program_list_item_change_favorite, null);
		view.setTag(mItem);
		final View viewDivider = view.findViewById(R.id.viewDivider);
		viewDivider.setVisibility(mItem.isSubitem ? View.VISIBLE : View.GONE);
		initItemChangeFavoriteHelper(view);
		return view;
	}

	/**
	 * Refreshes a card after its selection changed. The icons are chosen from mItem, while the
	 * quota value and cover read the item stored in the view's tag. Any exception is printed and
	 * swallowed, so a view lacking one of these children leaves the later steps undone.
	 */
	public void updateAdapter(final View view)
	{
		initItemChangeFavoriteHelper(view);
		final ViewableScheduleItem item = (ViewableScheduleItem)view.getTag();
		try {
			final ImageView imageViewCheck = (ImageView)view.findViewById(R.id.imageViewChech);
			final View viewCover = view.findViewById(R.id.imageViewCover);
			final TextView textViewQuotaValue = (TextView)view.findViewById(R.id.textViewQuotaValue);
			final TextView textViewQuotaTitle = (TextView)view.findViewById(R.id.textViewQuotaTitle);

			if ("closed".equals(mItem.registration_mode) && !mItem.isSelected()) {
				imageViewCheck.setVisibility(View.INVISIBLE);
				textViewQuotaTitle.setVisibility(View.GONE);
				textViewQuotaValue.setVisibility(View.GONE);
			} else if ((mItem.registration_mode != null) && !"none".equals(mItem.registration_mode)) {
				imageViewCheck.setImageResource(mItem.isSelected() ?
						R.drawable.ic_report_registered : R.drawable.ic_report_register);
			} else {
				imageViewCheck.setImageResource((mItem.isSelected() ?
						R.drawable.ic_report_added : R.drawable.ic_report_add));
			}

			textViewQuotaValue.setText(String.valueOf(item.remaining_quota));

			// Only the reminder layout has a cover. For that page the cover follows selection, and
			// the radio states are re-synced.
			if (viewCover != null) {
				viewCover.setVisibility(item.isSelected() ? View.GONE : View.VISIBLE);
				setRadioGroupRemind(view);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void initItemChangeFavoriteHelper(final View view)
	{
		final RelativeLayout relativeLayoutContent = (RelativeLayout)view.findViewById(R.id.relativeLayoutContent);
		final TextView textViewChangeFavorite = (TextView)view.findViewById(R.id.textViewChangeFavorite);
	}
}
