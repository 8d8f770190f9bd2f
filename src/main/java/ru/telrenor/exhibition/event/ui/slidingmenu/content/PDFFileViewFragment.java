/*
 * Displays a local PDF file in a PDFView. The fragment must be created with a file_path argument,
 * as MaterialsFragment's download task does, and reads it once in onCreateView.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.mea.gpr2017.R;

public class PDFFileViewFragment extends BaseItemFragment {
    private static int mItemName = R.string.materials;
    private static int mItemIcon = R.drawable.ic_menu_materials;
    private static int mItemIconSmall = R.drawable.ic_menu_materials_small;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View out = inflater.inflate(R.layout.slidingmenu_pdf_view, null);

        final String path = this.getArguments().getString("file_path");
        PDFView pdfView = ((PDFView)out.findViewById(R.id.pdfView));
        Log.d("SBE/PDF", "Path:"+path);
        // Opens the file at the stored path and renders it with the library's default load
        // options.
        pdfView.fromFile(new File(path)).load();
        return out;
    }
}
