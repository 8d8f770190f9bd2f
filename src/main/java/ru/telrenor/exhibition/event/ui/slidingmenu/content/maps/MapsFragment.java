/*
 * Lists every event map as a row with a title and a thumbnail. Tapping a row opens MapViewFragment
 * with that row's index as "map_position", which refers to the same event maps list. Thumbnails of
 * maps with http URLs are loaded by the application's large ImageLoader, with ic_menu_map as the
 * placeholder; other maps just show that icon.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ImageLoader;
import ru.telrenor.mea.gpr2017.R;

public class MapsFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_maps;
    private static int mItemIcon = R.drawable.ic_menu_map;
	private static int mItemIconSmall = R.drawable.ic_menu_map_small;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getMaps();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_maps, null);

		EventApplication app = (EventApplication)getActivity().getApplication();
		ViewGroup mapList = (ViewGroup)view.findViewById(R.id.mapList);

		ImageLoader imgLoader = EventApplication.getInstance().getLargeImageLoader();

		for(int i = 0; i < app.getEventInfo().maps.size(); i++) {

			Map map = app.getEventInfo().maps.get(i);

			View mapItem = inflater.inflate(R.layout.map_item, null);

			((TextView)mapItem.findViewById(R.id.mapTitle)).setText(map.getTitle());

			final ImageView img = (ImageView)mapItem.findViewById(R.id.mapPicture);

			// The tag is cleared first and set to the URL only for remote maps, so local maps keep
			// a null tag.
			img.setTag(null);

			if(map.getUrl()!=null && map.getUrl().startsWith("http")) {
				img.setTag(map.getUrl());
				// Clears any bitmap already shown before the remote load starts.
				img.setImageBitmap(null);
				imgLoader.DisplayImage(map.getUrl(), R.drawable.ic_menu_map, img, ImageView.ScaleType.CENTER_CROP);
			}
			else {
				img.setImageResource(R.drawable.ic_menu_map);
			}

			// Copied into a local for each iteration so every listener keeps its own index; for
			// example, the third row sends 2.
			int mapPosition = i;

			mapItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("map_position", mapPosition);

					Fragment imageFragment;
					imageFragment = new MapViewFragment();

					imageFragment.setArguments(args);
					((SlidingMenuActivity)getActivity()).putContentOnTop(imageFragment);
				}
			});

			// Rows are added in list order, so the screen order matches the map indexes.
			mapList.addView(mapItem);
		}
        return view;
    }
}
