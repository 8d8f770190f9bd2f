package ru.telrenor.exhibition.event.ui.slidingmenu.content.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.telrenor.mea.gpr2017.R;

/**
 * Started by Crop. Shows the image from the intent's data scaled down to the maximum size, and on
 * "done" writes it to the EXTRA_OUTPUT file and returns that Uri in the "output" extra.
 */
public class CropImageActivity extends Activity {

    private Bitmap mBitmap;
    private Uri mOutputUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Intent intent = getIntent();
        mOutputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        mBitmap = loadBitmap(intent.getData(),
                intent.getIntExtra(Crop.EXTRA_MAX_X, 0), intent.getIntExtra(Crop.EXTRA_MAX_Y, 0));
        // An unreadable image or a missing target ends the crop as cancelled.
        if (mBitmap == null || mOutputUri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mBitmap);

        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveBitmap()) {
                    setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri));
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Decodes with a power-of-two sample size first, then scales the rest of the way, keeping the
     * aspect ratio. A max size of 0 means no limit on that side.
     */
    Bitmap loadBitmap(Uri source, int maxX, int maxY) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(source);
            BitmapFactory.decodeStream(is, null, bounds);
            is.close();

            float scale = 1;
            if (maxX > 0) scale = Math.max(scale, (float) bounds.outWidth / maxX);
            if (maxY > 0) scale = Math.max(scale, (float) bounds.outHeight / maxY);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (options.inSampleSize * 2 <= scale) {
                options.inSampleSize *= 2;
            }
            is = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            if (bitmap == null) {
                return null;
            }

            int width = Math.max(1, Math.round(bounds.outWidth / scale));
            int height = Math.max(1, Math.round(bounds.outHeight / scale));
            if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (Exception ex) {
            Log.e("SBE/Crop", "Load error", ex);
            return null;
        }
    }

    /** PNG for a .png target, JPEG otherwise */
    boolean saveBitmap() {
        try {
            String path = mOutputUri.getPath();
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            OutputStream os = new FileOutputStream(path);
            mBitmap.compress(format, 90, os);
            os.close();
            return true;
        } catch (Exception ex) {
            Log.e("SBE/Crop", "Save error", ex);
            return false;
        }
    }
}
