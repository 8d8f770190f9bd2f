/*
 * Shows one event map as a zoomable image. onCreateView picks the map by the "map_position"
 * argument, sets up fileCache and, when the map URL starts with "http", starts ImageDownloadTask.
 * In the background the task gets the file from getBitmap, which downloads only when FileCache has
 * no file for that URL. On the UI thread the task hides the stub and passes the file path to
 * SubsamplingScaleImageView. fileCache is set before the task starts, and getBitmap depends on
 * that order.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.maps;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Map;
import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.FileCache;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

public class MapViewFragment extends BaseItemFragment {

    private static int mItemName = R.string.item_map;
    private static int mItemIcon = R.drawable.ic_menu_map;
	private static int mItemIconSmall = R.drawable.ic_menu_map_small;

	public static boolean isVisibleForUser() {
		return getEventInfo().contentVisibility.getMaps();
	}

	FileCache fileCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_one_map, null);

		EventApplication app = (EventApplication)getActivity().getApplication();

		// The index is supplied by MapsFragment and refers to the position in the event's maps
		// list.
		int mapPosition = getArguments().getInt("map_position");

			Map map = app.getEventInfo().maps.get(mapPosition);

			fileCache = new FileCache(getActivity());

			// A map without an http URL starts no download, so the stub view is left as inflated.
			if(map.getUrl()!=null && map.getUrl().startsWith("http")) {

				new ImageDownloadTask().execute(map.getUrl());
			}
		return view;
	}

	private File getBitmap(String url)
    {
        File f = fileCache.getFile(url);
        // download only when not cached yet
        if(!f.exists()) {
			try {
				// encode only the file name part of the URL
				String[] parts = url.split("/");
				// Only the last path segment is encoded. For example, "hall 1.png" becomes
				// "hall%201.png", while the earlier segments, including scheme and host, are
				// joined back unchanged.
				parts[parts.length - 1] = Uri.encode(parts[parts.length - 1]);
				URL newUrl = new URL(TextUtils.join("/", parts));
				HttpURLConnection conn = (HttpURLConnection) newUrl.openConnection();
				// Both timeouts are 30 seconds. A timeout throws into the catch below, and the
				// method returns null.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				InputStream is = conn.getInputStream();

				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					// The streams and the connection are released even if the copy fails, before
					// the outer catch deletes the file.
					os.close();
					is.close();
					conn.disconnect();
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
				// a half-written file would pass for the cached map next time
				f.delete();
				// A null result reaches onPostExecute, where the call to getAbsolutePath throws
				// and that exception is logged.
				return null;
			}
        }
		return f;
    }

	/**
	 * An inner class, so the task can call the enclosing fragment's getBitmap and getView.
	 */
	class ImageDownloadTask extends AsyncTask<String,Void,File> {

		@Override
		protected File doInBackground(String... params) {
			return getBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			try {
				// If the fragment's view is gone by the time the task finishes, the lookup throws
				// and the catch logs it.
				SubsamplingScaleImageView iv = (SubsamplingScaleImageView) getView().findViewById(R.id.singleMapImage);
				getView().findViewById(R.id.map_stub).setVisibility(View.GONE);
				iv.setVisibility(View.VISIBLE);

				iv.setImageFile(file.getAbsolutePath());
			} catch (Exception ex) {
				Log.e("SBE/MapView",ex.getMessage(),ex);
			}
		}
	}
}
