package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import de.adac.porta.II.R;

import app.util.BitmapUtils;

import java.io.File;

/**
 * Shows the picture in the file of the extra "filename" over the whole screen, scaled to at most
 * "max_pixels" on its longer side (when given). With "showDeleteButton" (default true) it offers
 * to delete the picture: RESULT_OK with the boolean extra "delete"; Back returns RESULT_CANCELED.
 */
public class FullscreenFotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_foto);
        Intent intent = getIntent();
        String filename = intent.getStringExtra("filename");
        int maxPixels = intent.getIntExtra("max_pixels", 0);
        if (maxPixels <= 0) {
            maxPixels = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        }
        if (filename != null && new File(filename).exists()) {
            ImageView imageView = findViewById(R.id.fullscreenImageView);
            imageView.setImageBitmap(BitmapUtils.decodeSampledBitmap(new File(filename), maxPixels, maxPixels));
        }
        View deleteButton = findViewById(R.id.fullscreenDeleteButton);
        deleteButton.setVisibility(intent.getBooleanExtra("showDeleteButton", true) ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("delete", true));
            finish();
        });
    }
}
