/*
 * Merges several PDF files into one output file on a background task and then reports the result
 * in a dialog. The launching intent supplies the output path as "fileOutput" and the source paths
 * as "sourcePathList". MergeTask opens every source with iText, copies all pages in list order
 * into a new document and then tells the file system the file changed. The dialog's OK button
 * returns to MainActivity.
 */
package com.veldatro.pfdallinone.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.artifex.mupdflib.AsyncTask;
import com.itextpdf.forms.PdfPageFormCopier;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MergingActivity extends AppCompatActivity {

    TextView convertingText;
    AVLoadingIndicatorView progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_input_name_to_merge);

        convertingText = findViewById(R.id.txtConverting);
        progressIndicator = findViewById(R.id.progressBar);

        Intent intent = getIntent();
        String fileOutputPath = intent.getStringExtra("fileOutput");
        List<String> sourcePaths = intent.getStringArrayListExtra("sourcePathList");

        // The merge runs off the UI thread on the pool executor. onPostExecute then updates the
        // views and shows the dialog on the UI thread.
        new MergeTask(this, fileOutputPath, sourcePaths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Left empty so back cannot leave the screen during the merge; the dialog's OK button is the
     * way out.
     */
    @Override
    public void onBackPressed() {
    }

    class MergeTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String outputPath;
        private List<String> sourcePaths;

        MergeTask(Context context, String outputPath, List<String> sourcePaths) {
            this.context = context;
            this.outputPath = outputPath;
            this.sourcePaths = sourcePaths;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return mergePages(voids);
        }

        /**
         * Returns true only when every source opened and the output was written; no output is
         * produced if any source fails to open. Pages are appended in list order. Example: sources
         * A with 3 pages and B with 2 pages give a 5 page file holding A's pages and then B's.
         */
        protected Boolean mergePages(Void... voids) {
            File outputFile = new File(outputPath);
            // Creates any missing parent folders so PdfWriter can create the output file.
            outputFile.getParentFile().mkdirs();
            List<PdfReader> readerList = new ArrayList<>();
            // A source that cannot be read fails the whole merge, and the sources already opened
            // are closed.
            for (String sourcePath : sourcePaths) {
                PdfReader reader = null;
                try {
                    reader = new PdfReader(sourcePath);
                    readerList.add(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                    for (PdfReader opened : readerList) opened.close();
                    return false;
                }
            }

            PdfReader[] readers = new PdfReader[readerList.size()];
            readerList.toArray(readers);
            PdfWriter pdfWriter = null;
            try {
                pdfWriter = new PdfWriter(outputPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            PdfDocument pdfDocument = null;
            if (pdfWriter != null) {
                pdfDocument = new PdfDocument(pdfWriter);
                pdfDocument.initializeOutlines();
            }
            // A failed PdfWriter leaves pdfDocument null, which this check catches.
            if (pdfDocument == null) {
                // Fails when the output file cannot be created; the opened sources are closed.
                for (PdfReader reader : readers) reader.close();
                return false;
            }
            for (PdfReader reader : readers) {
                PdfDocument readerDoc = new PdfDocument(reader);
                // Page numbers are 1-based and the range is inclusive, so this copies every page.
                // PdfPageFormCopier also carries over each page's form fields.
                readerDoc.copyPagesTo(1, readerDoc.getNumberOfPages(), pdfDocument, new PdfPageFormCopier());
                readerDoc.close();
            }
            // Closing the output document writes and finishes the file; it must happen before the
            // media scan notification.
            pdfDocument.close();
            FileUtils.notifyFileSystemChanged(outputPath, context);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Hides the progress views and shows a dialog that can only be dismissed with OK. On
         * success it shows the output path; on failure it shows only the error title.
         */
        protected void showResult(Boolean result) {
            super.onPostExecute(result);
            convertingText.setVisibility(View.GONE);
            progressIndicator.setVisibility(View.GONE);
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setCancelable(false);
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MergingActivity.this, MainActivity.class));
                }
            });
            if (result) {
                b.setTitle(context.getResources().getString(R.string.finish));
                b.setMessage(context.getResources().getString(R.string.file_name) + " " + outputPath);
            } else {
                b.setTitle(context.getResources().getString(R.string.error));
            }
            b.show();
        }
    }
}
