package com.bosch.app.cosa.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.adac.porta.II.R;

import java.util.ArrayList;

/**
 * Stand-in for the camera QR/barcode scanner (and the external VIN scanner), which needs a camera
 * that this device does not have: the code is typed into a field, one per line. OK returns
 * RESULT_OK with the codes (at most the extra "max_barcodes", when given) in "qr_code_results"
 * and the first one in "vin"; Cancel or Back returns RESULT_CANCELED.
 */
public class ScannerActivity extends Activity implements View.OnClickListener {

    private EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        codeField = findViewById(R.id.scannerCodeEditText);
        findViewById(R.id.scannerOkButton).setOnClickListener(this);
        findViewById(R.id.scannerCancelButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scannerOkButton) {
            int max = getIntent().getIntExtra("max_barcodes", 0);
            ArrayList<String> codes = new ArrayList<>();
            for (String line : codeField.getText().toString().split("\n")) {
                if (!line.trim().isEmpty() && (max <= 0 || codes.size() < max)) {
                    codes.add(line.trim());
                }
            }
            if (codes.isEmpty()) {
                return;
            }
            Intent result = new Intent();
            result.putStringArrayListExtra("qr_code_results", codes);
            result.putExtra("vin", codes.get(0));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
