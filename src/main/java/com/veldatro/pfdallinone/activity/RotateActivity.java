/*
 * Rotates every page of a PDF by 90, 180 or 270 degrees and saves a copy in the source file's
 * folder. The radio group sets rotationAngle. Tapping the rotate text reads the input path,
 * derives the output path and starts RotatePdfTask. The task reads those activity fields on a
 * background thread, writes the copy with iText, and shows a finish or error dialog.
 */
package com.veldatro.pfdallinone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RotateActivity extends AppCompatActivity {

    /**
     * Stays 90 until a radio button changes it.
     */
    int rotationAngle = 90;
    RadioGroup radioGroup;
    String filePath;
    String outputPath;
    File sourceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rotate);
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checked ids not listed below leave the angle unchanged.
                switch (checkedId) {
                    case R.id.rotate90:
                        rotationAngle = 90;
                        break;
                    case R.id.rotate180:
                        rotationAngle = 180;
                        break;
                    case R.id.rotate270:
                        rotationAngle = 270;
                        break;
                }
            }
        });

        TextView txtRotate = findViewById(R.id.txtRotate);
        txtRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is read again on each tap. When it is null, the tap does nothing.
                filePath = getIntent().getStringExtra("fileInputPath");
                if (filePath != null) {
                    sourceFile = new File(filePath);
                    // The extension after the last dot is replaced, e.g. "/docs/a.PDF" becomes
                    // "/docs/a-rotated.pdf", so the output never overwrites the source.
                    outputPath = filePath.substring(0, filePath.lastIndexOf('.')) + "-rotated.pdf";
                    RotatePdfTask task = new RotatePdfTask(RotateActivity.this);
                    // The thread pool executor runs the task alongside other AsyncTasks instead of
                    // queuing it behind them on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * As a non-static inner class, the task reads the activity's sourceFile, outputPath and
     * rotationAngle. The click handler sets all three before starting it.
     */
    class RotatePdfTask extends AsyncTask<Void, Integer, Boolean> {

        Context context;
        ProgressDialog progressDialog;

        private RotatePdfTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Rotating...");
            // The non-cancelable dialog stays up until showResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            try {
                PdfReader reader = new PdfReader(sourceFile.getAbsolutePath());
                int n = reader.getNumberOfPages();
                PdfDictionary page;
                // iText numbers pages from 1, so the loop runs from 1 through n inclusive.
                for (int p = 1; p <= n; p++) {
                    page = reader.getPageN(p);
                    PdfNumber rotate = page.getAsNumber(PdfName.ROTATE);
                    // When a page has no Rotate entry, the chosen angle is written as is.
                    if (rotate == null) {
                        page.put(PdfName.ROTATE, new PdfNumber(rotationAngle));
                    } else {
                        // The existing rotation is added to the angle and wrapped. For example,
                        // 270 + 180 = 450, and 450 % 360 = 90.
                        page.put(PdfName.ROTATE, new PdfNumber((rotate.intValue() + rotationAngle) % 360));
                    }
                }
                // The changes made to the reader's page dictionaries are written to outputPath
                // when the stamper closes, which happens before the reader is closed.
                PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPath));
                stamper.close();
                reader.close();
                // This is reached only after the output file has been written.
                FileUtils.notifyFileSystemChanged(outputPath, context);
            } catch (DocumentException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

        protected void showResult(Boolean success) {
            // showResult makes the super.onPostExecute call itself, and onPostExecute only
            // delegates to it.
            super.onPostExecute(success);
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // With a null listener, OK only closes the dialog and the user stays on this screen.
            builder.setPositiveButton("OK", null);
            if (success) {
                builder.setMessage("Finish!");
            } else {
                builder.setMessage("Error.");
            }
            builder.show();

        }
    }
}
