/*
 * Renders sliding-menu rows, where each Items entry supplies a class whose static members are read
 * by reflection. getItemCounter(Context) gives the count, mItemName the title string resource, and
 * mItemIconSmall the icon. Each reflective step has its own try block, so a missing member leaves
 * that part of the row zero or blank instead of failing the row. For the notifications item, the
 * count is also sent to the launcher badge through ShortcutBadger.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.model.UserInfo;
import ru.telrenor.exhibition.event.model.UserRole;
import ru.telrenor.mea.gpr2017.R;

public class SampleAdapter extends ArrayAdapter<Items>
{
	Context	mContext;

	public SampleAdapter(Context context)
	{
		super(context, 0);
		this.mContext = context;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidingmenu_list_item,
			null);
		}
		Items item = getItem(position);
		
		Class itemClass = item.getValue();

		int counter = 0;

		try
		{
			Log.d("SBE/getView/Sample", "Item:" + item);
			Method staticMethod = itemClass.getMethod("getItemCounter", new Class[]
			{ Context.class });

			Log.d("SBE/getView/Sample", "Method:" + staticMethod);

			// The method is static, so it is invoked with a null target. Any failure leaves
			// counter at 0, which hides the counter view below.
			counter = (Integer) staticMethod.invoke(null, mContext);

			Log.d("SBE/getView/Sample", "Counter:" + counter);
		}
		catch (Exception e)
		{
		}

		try
		{
			// getDeclaredField finds only fields declared on that class itself, not inherited
			// ones. setAccessible lets private static fields, such as VotingsFragment's mItemName,
			// be read.
			Field itemFieldName = itemClass.getDeclaredField("mItemName");
			itemFieldName.setAccessible(true);
			int itemTitle = (Integer) itemFieldName.get(null);

			TextView titleTextView = (TextView)convertView.findViewById(R.id.TextViewTitle);
			String counterString = counter == 0 ? "" : String.valueOf(counter);
			UserInfo userInfo = EventApplication.getInstance().getUserInfo();
			
			// For a speaker, the chats item gets a fixed literal title instead of the resource. If
			// userInfo is null, the exception is swallowed and the counter and badge updates in
			// this block are skipped.
			if (itemTitle == R.string.item_chats_more && userInfo.me.role == UserRole.SPEAKER) {
				titleTextView.setText("Чат");
			} else {
				titleTextView.setText(getContext().getString(itemTitle));
			}
			
			TextView counterTextView = (TextView) convertView.findViewById(R.id.TextViewCounter);
			// A count of 0 hides the counter; a count of 5 shows "5".
			if (counter == 0)
			{
				counterTextView.setVisibility(View.GONE);
			}
			else
			{
				counterTextView.setVisibility(View.VISIBLE);
				counterTextView.setText(counterString);
			}
			
			if (item.equals(Items.item_notifications))
				ShortcutBadger.setBadge(getContext().getApplicationContext(), counter);

		}
		catch (Exception e)
		{
		}

		ImageView imageViewIcon = (ImageView)convertView.findViewById(R.id.imageViewIcon);
		// The icon is cleared first, so a recycled row never keeps the previous item's icon when
		// the lookup below fails.
		imageViewIcon.setImageDrawable(null);

		try
		{
			Field itemFieldIcon = itemClass.getDeclaredField("mItemIconSmall");
			itemFieldIcon.setAccessible(true);
			int itemIcon = (Integer) itemFieldIcon.get(null);
			imageViewIcon.setImageResource(itemIcon);
		}
		catch (Exception e)
		{
		}
		return convertView;
	}
}
