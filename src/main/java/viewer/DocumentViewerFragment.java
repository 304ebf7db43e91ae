/*
 * Renders a whole PDF into a vertical column of bitmaps inside a grey ScrollView when the view is
 * created, with every page at once. Each page is scaled to the screen width and keeps its aspect
 * ratio. Any failure to open or render appends a text with the error message after the pages drawn
 * so far. setFullScreen must be called before the fragment resumes; onResume then sets the
 * window's full-screen flag and onPause clears it.
 */
package viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF file page below page, each page rendered to the screen width. In full screen mode
 * the status bar is hidden while the viewer is in front.
 */
public class DocumentViewerFragment extends Fragment {

    private static final String ARG_FILE = "file";

    /**
     * Kept only in the instance, not in the arguments, so it is false again if the system
     * recreates the fragment.
     */
    private boolean fullScreen = false;

    /**
     * Only the absolute path goes into the arguments, so a recreated fragment can reopen the file.
     */
    public static DocumentViewerFragment newInstance(File file) {
        DocumentViewerFragment fragment = new DocumentViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE, file.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.setBackgroundColor(Color.GRAY);
        LinearLayout pages = new LinearLayout(inflater.getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);

        // Without arguments the path is null, and new File(null) throws a NullPointerException
        // inside the try, which ends as the error text.
        String path = getArguments() != null ? getArguments().getString(ARG_FILE) : null;
        // Pages take the whole screen's width in pixels, not the container's width.
        int width = getResources().getDisplayMetrics().widthPixels;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens; PdfRenderer allows only one open
                // page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Integer maths keeps the aspect ratio: width 1080 and a 612 × 792 page give
                    // 1080 * 792 / 612 = 1397. Both Math.max calls guard against a zero page width
                    // and a zero bitmap height.
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // A new ARGB bitmap starts transparent, so without this a page with no
                    // background of its own would show the grey behind it.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(inflater.getContext());
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 8 pixels, not dp, of grey show between pages.
                    params.bottomMargin = 8;
                    pages.addView(imageView, params);
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // LinkageError: a platform whose PDF renderer lacks a native part (a JVM host) shows the error too.
            TextView error = new TextView(inflater.getContext());
            // String.valueOf shows "null" for an exception that has no message.
            error.setText(String.valueOf(e.getMessage()));
            pages.addView(error);
        }
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fullScreen && getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume, so the status bar returns when the viewer leaves the front.
        if (fullScreen && getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onPause();
    }
}
