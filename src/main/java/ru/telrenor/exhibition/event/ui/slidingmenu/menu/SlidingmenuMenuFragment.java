/*
 * Hosts the sliding menu. It builds the list of visible sections from a fixed order, keeping each
 * one whose class's static isVisibleForUser returns true. On a tap it creates that section's
 * fragment by reflection and hands it to the activity to replace all content. The header label
 * returns to LandingActivity, but first lets the current fragment defer or block that through
 * BackButtonHandler. notifyDataSetChanged redraws rows, for example to refresh counters, and needs
 * the fragment's view to exist.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.mea.gpr2017.R;
import ru.telrenor.mea.gpr2017.ui.LandingActivity;

public class SlidingmenuMenuFragment extends Fragment
{
	/**
	 * Sets the display order. Each entry's class needs a public static isVisibleForUser() and a
	 * public no-arg constructor that yields a Fragment; without them the entry is dropped or
	 * tapping it does nothing.
	 */
	private static final Items[]	items_order	= new Items[]
										{
		Items.item_news,
		Items.item_program,
		Items.item_participants,
		Items.item_experts,
		Items.item_chats,
		Items.item_votings,
		Items.item_checklists,
		Items.item_rating,
		Items.item_maps,
		Items.item_materials,
		Items.item_notes,
		Items.item_partners,
		Items.item_help,
		Items.item_feedback,
		Items.item_notifications,
		Items.item_contacts,
		Items.item_about,
		Items.item_profile,
        Items.item_refresh
										};

	public SlidingmenuMenuFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.slidingmenu_menu_fragment, null);

		initListView(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initListView(View view)
	{
		ListView listViewMenu = (ListView)view.findViewById(R.id.listViewMenu);
		SampleAdapter menuItemsAdapter = new SampleAdapter(getActivity());

		ArrayList<Items> menuItems = getMenuItems();

		// Visibility is decided once, here. notifyDataSetChanged redraws these rows but does not
		// filter them again.
		menuItemsAdapter.addAll(menuItems);

		listViewMenu.setAdapter(menuItemsAdapter);

		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onItemClickListenerHelper(position);
			}
		};

		listViewMenu.setOnItemClickListener(onItemClickListener);

		view.findViewById(R.id.main_menu_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Wrapped in a Runnable so a handler that refuses the back action can run it
				// later, or not at all.
				Runnable action = new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(getActivity(), LandingActivity.class));
					    // Finishing removes this activity, so it is not left behind the landing
					    // screen.
					    getActivity().finish();
					}
				};
				
				Fragment f = ((SlidingMenuActivity)getActivity()).getCurrentFragment();
				// The action runs immediately unless the current fragment is a BackButtonHandler
				// whose allowBackPressed returns false. In that case the handler receives the
				// action instead.
				if (f instanceof BackButtonHandler)
				{
					BackButtonHandler fHandler = (BackButtonHandler)f;
					if (!fHandler.allowBackPressed()) {
						fHandler.onBackPressed(action);
						return;
					} 
				} 
				action.run();
			}
		});
	}
	
	public void notifyDataSetChanged() {
		// getView() is null before onCreateView and after the view is destroyed, so call this only
		// while the view exists.
		ListView listViewMenu = (ListView)getView().findViewById(R.id.listViewMenu);
		SampleAdapter adapter = (SampleAdapter)listViewMenu.getAdapter();
		adapter.notifyDataSetChanged();
	}

	public static ArrayList<Items> getMenuItems()
	{
		ArrayList<Items> menuItems = new ArrayList<Items>();

		for (Items item : items_order)
		{
			@SuppressWarnings({"rawtypes", "unchecked"})
			Class itemClass = item.getValue();

			try
			{
				// getMethod finds public methods, including inherited ones, and the null target
				// requires a static method. Any exception, such as a missing method, is printed
				// and the item is left out.
				Method staticMethod = itemClass.getMethod("isVisibleForUser");
				boolean isVisibleForUser = (Boolean)staticMethod.invoke(null);

				if (isVisibleForUser)
				{
					menuItems.add(item);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return menuItems;
	}

	/**
	 * @param position
	 *            Index in ListView, NOT in Menu Items Array. These
	 *            may be different because of visibility settings.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void onItemClickListenerHelper(int position)
	{
		Fragment newContent = null;

		// Получить класс, соответствующий выбранной позиции

		try
		{
			// The item is the one the list shows at this position, even if visibility has
			// changed since the adapter was filled.
			ListView listViewMenu = (ListView)getView().findViewById(R.id.listViewMenu);

			Items item = (Items)listViewMenu.getItemAtPosition(position);
			Class itemClass = item.getValue();

			// Вызвать его конструктор

			Constructor cons = itemClass.getConstructor(new Class[] {});
			// If the class is not a Fragment, the cast throws inside this try block, newContent
			// stays null, and the tap is ignored.
			newContent = (Fragment)cons.newInstance(new Object[] {});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		SlidingMenuActivity slidingMenuActivity = null;
		// When the lookup yields null, or no fragment was built, the tap does nothing.
		slidingMenuActivity = SlidingMenuActivity.getSlidingMenuActivity(getActivity());
		if (slidingMenuActivity != null)
		{
			if (newContent != null)
			{
				slidingMenuActivity.replaceAllContent(newContent);
			}
		}
	}
}
