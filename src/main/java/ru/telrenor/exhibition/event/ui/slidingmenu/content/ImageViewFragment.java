/*
 * Displays a local image file, passed in the "file_path" argument, in a zoomable
 * SubsamplingScaleImageView. It also carries a download path. getBitmap fetches a URL into a
 * FileCache file unless that file already exists. ImageDownloadTask runs getBitmap off the UI
 * thread and shows the result in the same view.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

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

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.utils.FileCache;
import ru.telrenor.exhibition.event.utils.SubsamplingScaleImageView;
import ru.telrenor.exhibition.event.utils.Utils;
import ru.telrenor.mea.gpr2017.R;

/** Shows an image in a SubsamplingScaleImageView */
public class ImageViewFragment extends BaseItemFragment {
    private static int mItemName = R.string.item_materials;

    /** Кеш скачанных картинок */
    FileCache fileCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_map, null);

        SubsamplingScaleImageView iv = (SubsamplingScaleImageView) view
                .findViewById(R.id.singleMapImage);

        view.findViewById(R.id.map_stub).setVisibility(View.GONE);
        iv.setVisibility(View.VISIBLE);

        // Expects the arguments bundle to hold "file_path".
        iv.setImageFile(getArguments().getString("file_path"));
        // The cache is created here, so getBitmap can only be used after onCreateView has run.
        fileCache = new FileCache(getActivity());

        return view;
    }


    /** Скачаем большую картинку */
    File getBitmap(String url) {
        File f = fileCache.getFile(url);
        // A cache hit skips the network and returns the existing file.
        if (!f.exists()) {
            try {
                String[] parts = url.split("/");
                parts[parts.length - 1] = Uri.encode(parts[parts.length - 1]);
                URL imageUrl = new URL(TextUtils.join("/", parts));
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                try {
                    Utils.CopyStream(is, os);
                } finally {
                    // Streams and connection are closed in the finally block whether or not the
                    // copy succeeds, before any error reaches the catch below.
                    os.close();
                    is.close();
                    conn.disconnect();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // a half-written file would pass for the cached image next time
                f.delete();
                // A null return tells the caller the download failed.
                f = null;
            }
        }
        return f;
    }

    // Task for download image
    class ImageDownloadTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... params) {
            return getBitmap(params[0]);
        }
        @Override
        protected void onPostExecute(File file) {
            // If the fragment's view is gone or the download returned null, the resulting
            // exception is caught and only logged, and the view stays as it was.
            try {
                SubsamplingScaleImageView iv = (SubsamplingScaleImageView) ImageViewFragment.this.getView().findViewById(R.id.singleMapImage);
                ImageViewFragment.this.getView().findViewById(R.id.map_stub).setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                iv.setImageFile(file.getAbsolutePath());
            } catch (Exception ex) {
                Log.e("SBE/MapView", ex.getMessage(), ex);
            }
        }
    }



}
