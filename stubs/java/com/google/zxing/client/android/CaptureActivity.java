/*
 * Stand-in for the app's customised ZXing scanner screen (CaptureActivity). There is no camera
 * scanning here: the screen shows the "sessione" text it is given, if any, and a field where the
 * scanned text is typed. OK returns RESULT_OK with the text in the extra "data" and the "filtro"
 * extra it was started with; back returns RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    private EditText etData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        String sessione = getIntent().getStringExtra("sessione");
        if (sessione != null && !sessione.isEmpty()) {
            TextView tvSessione = new TextView(this);
            tvSessione.setText(sessione);
            root.addView(tvSessione);
        }

        etData = new EditText(this);
        etData.setHint("QR code");
        etData.setSingleLine(true);
        etData.setInputType(InputType.TYPE_CLASS_TEXT);
        etData.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etData.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                returnScan();
                return true;
            }
        });
        root.addView(etData, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btnOk = new Button(this);
        btnOk.setText(android.R.string.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnScan();
            }
        });
        root.addView(btnOk);

        setContentView(root);
    }

    private void returnScan() {
        String data = etData.getText().toString().trim();
        if (data.isEmpty())
            return;
        Intent result = new Intent();
        result.putExtra("data", data);
        result.putExtra("filtro", getIntent().getStringExtra("filtro"));
        setResult(RESULT_OK, result);
        finish();
    }
}
