/*
 * Lists documents of one file type from the device's media store and sends the chosen file to a
 * tool picked by the "action" intent extra. onCreate reads that action, sets the heading and the
 * file extension key, queries MediaStore for matching paths (newest first) and binds the cursor to
 * the list. The click handler reads the path from that same cursor, checks encryption for PDF
 * actions and sends encrypted files to an unlock prompt. Otherwise it opens the viewer, starts
 * another activity, runs a background task or splits pages in place. The compress dialog's slider
 * and its confirm button share compressionRate, and the cursor is released in onDestroy.
 */
package com.veldatro.pfdallinone.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdflib.AsyncTask;
import com.artifex.mupdflib.MuPDFActivity;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.adapter.PDFFileAdapter;
import com.veldatro.pfdallinone.task.CompressTask;
import com.veldatro.pfdallinone.task.EncryptionTask;
import com.veldatro.pfdallinone.task.UnlockTask;
import com.veldatro.pfdallinone.utility.FileUtils;
import com.veldatro.pfdallinone.utility.MimeUtils;
import com.veldatro.pfdallinone.utility.PDFUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One screen serves every file tool. Its behaviour is fixed for its lifetime by the "action" extra
 * read in onCreate, so a different tool needs a new launch with a different extra.
 */
public class ListPdfActivity extends AppCompatActivity {

    /**
     * onDestroy casts this list's adapter to CursorAdapter, so any adapter set on it must be one.
     */
    ListView pdfListView;

    /**
     * Set to the slider's initial position each time the compress dialog opens.
     */
    int compressionRate = 40;
    /**
     * Key for the media query and the adapter. It stays "pdf" unless the action is one of the
     * three office-to-PDF conversions, which set "pptx", "xlsx" or "docx".
     */
    String fileExtension = "pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pdf);
        final TextView txtChoose = findViewById(R.id.txtChoose);
        pdfListView = findViewById(R.id.listView);

        // A missing extra makes the switch below throw NullPointerException, because switching on
        // a null String does. An unknown action leaves the default heading and "pdf", and its
        // clicks match no case in the handler.
        final String action = getIntent().getStringExtra("action");

        switch (action) {
            case "open":
                txtChoose.setText("Choose PDF to Open");
                break;
            case "edit":
                txtChoose.setText("Choose PDF to Edit");
                break;
            case "compress":
                txtChoose.setText("Choose PDF to Compress");
                break;
            case "split":
                txtChoose.setText("Choose PDF to Split");
                break;
            case "removePassword":
                txtChoose.setText("Choose PDF to Unlock");
                break;
            case "addPassword":
                txtChoose.setText("Choose PDF to Set password");
                break;
            case "rotate":
                txtChoose.setText("Choose PDF to Rotate");
                break;
            case "pdfToExcel":
                txtChoose.setText("Choose PDF to convert to Excel");
                break;
            case "pdfToPPT":
                txtChoose.setText("Choose PDF to convert to PPT");
                break;
            case "pdfToWord":
                txtChoose.setText("Choose PDF to convert to Word");
                break;
            case "pdfToJPG":
                txtChoose.setText("Choose PDF to convert to JPG");
                break;
            case "pptToPDF":
                txtChoose.setText("Choose PPT to convert to PDF");
                fileExtension = "pptx";
                break;
            case "excelToPDF":
                txtChoose.setText("Choose Excel to convert to PDF");
                fileExtension = "xlsx";
                break;
            case "wordToPDF":
                txtChoose.setText("Choose Word to convert to PDF");
                fileExtension = "docx";
                break;
        }

        // Queried once and never refreshed while the screen lives. The list and the click handler
        // read rows from this one cursor.
        Cursor cursor = queryPdfFiles(fileExtension);

        PDFFileAdapter adapter = new PDFFileAdapter(ListPdfActivity.this, cursor, fileExtension);
        pdfListView.setAdapter(adapter);
        // The handler captures the cursor, so a clicked position maps to the same row the adapter
        // drew there.
        pdfListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // DATA is in the projection, so getColumnIndex finds it. That column holds the
                // file's absolute path.
                cursor.moveToPosition(position);
                String filePath = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Files.FileColumns.DATA));

                File filePathFile = new File(filePath);
                // A row whose path is gone or is a directory gets a toast instead of any tool.
                if (filePathFile.isFile()) {

                    // This is computed for every action, including the office conversions whose
                    // cases never read it.
                    boolean isPDFEncrypted = PDFUtils.isPDFEncrypted(filePath, getApplicationContext());
                    // PDF actions share one rule: an unencrypted file proceeds and an encrypted
                    // one gets the unlock prompt. The two password actions invert or vary this, as
                    // noted at their cases.
                    switch (action) {
                        case "open":
                            if (!isPDFEncrypted) {
                                openInMuPDF(filePath, false);
                            } else {
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            }
                            break;
                        case "edit":
                            if (!isPDFEncrypted) {
                                openInMuPDF(filePath, true);
                            } else {
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            }
                            break;
                        case "compress":
                            if (!isPDFEncrypted) {
                                showCompressDialog(filePath);
                            } else {
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            }
                            break;
                        case "split":
                            if (!isPDFEncrypted) {
                                // After confirmation, splitPDF runs inside the dialog's click
                                // callback on the UI thread. Its returned list is not used here.
                                new AlertDialog.Builder(ListPdfActivity.this)
                                        .setMessage("Do you want to split this PDF?")
                                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                splitPDF(filePath);
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), null).show();
                            } else {
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            }
                            break;
                        // Unlocking only makes sense for an encrypted file; an unencrypted one
                        // just gets an informational dialog.
                        case "removePassword":
                            if (isPDFEncrypted) showGetPasswordDialog(filePath, "removePassword");
                            else
                                new AlertDialog.Builder(ListPdfActivity.this).setMessage("This PDF has no password")
                                        .setPositiveButton(getResources().getString(R.string.ok), null).show();
                            break;
                        // Adding a password is refused for a file that is already encrypted.
                        case "addPassword":
                            if (isPDFEncrypted) {
                                showEncryptedDialog();
                            } else
                                showGetPasswordDialog(filePath, "addPassword");
                            break;
                        case "rotate":
                            if (!isPDFEncrypted) {
                                // Downstream activities get the path through the "fileInputPath"
                                // extra.
                                Intent intent = new Intent(ListPdfActivity.this, RotateActivity.class);
                                intent.putExtra("fileInputPath", filePath);
                                startActivity(intent);
                            } else {
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            }
                            break;
                        case "pdfToExcel":
                            if (!isPDFEncrypted) {
                                Intent intent = new Intent(ListPdfActivity.this, PDFToExcelActivity.class);
                                intent.putExtra("fileInputPath", filePath);
                                startActivity(intent);
                            } else
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            break;
                        case "pdfToPPT":
                            if (!isPDFEncrypted) {
                                // ConvertActivity picks the conversion direction from the
                                // "type-to-type" extra; the three PDF cases differ only in that
                                // value.
                                Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                                intent.putExtra("fileInputPath", filePath);
                                intent.putExtra("type-to-type", "pdf-to-ppt");
                                startActivity(intent);
                            } else
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            break;
                        case "pdfToWord":
                            if (!isPDFEncrypted) {
                                Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                                intent.putExtra("fileInputPath", filePath);
                                intent.putExtra("type-to-type", "pdf-to-word");
                                startActivity(intent);
                            } else
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            break;
                        case "pdfToJPG":
                            if (!isPDFEncrypted) {
                                Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                                intent.putExtra("fileInputPath", filePath);
                                intent.putExtra("type-to-type", "pdf-to-image");
                                startActivity(intent);
                            } else
                                showUnlockFirstDialog(ListPdfActivity.this, filePath);
                            break;
                        // Office source files go straight to conversion with no encryption branch.
                        case "pptToPDF": {
                            Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                            intent.putExtra("fileInputPath", filePath);
                            intent.putExtra("type-to-type", "ppt-to-pdf");
                            startActivity(intent);
                            break;
                        }
                        case "wordToPDF": {
                            Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                            intent.putExtra("fileInputPath", filePath);
                            intent.putExtra("type-to-type", "word-to-pdf");
                            startActivity(intent);
                            break;
                        }
                        case "excelToPDF": {
                            Intent intent = new Intent(ListPdfActivity.this, ConvertActivity.class);
                            intent.putExtra("fileInputPath", filePath);
                            intent.putExtra("type-to-type", "excel-to-pdf");
                            startActivity(intent);
                            break;
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "It is not a file", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        // The back icon behaves like the system back button.
        ImageView ic_back = findViewById(R.id.ic_back);
        ic_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the media cursor that the list and its click handler share.
        ((CursorAdapter) pdfListView.getAdapter()).changeCursor(null);
    }

    /**
     * Used only by the addPassword case.
     */
    private void showEncryptedDialog() {
        new AlertDialog.Builder(ListPdfActivity.this).setMessage("This PDF was encrypted")
                .setPositiveButton(getResources().getString(R.string.ok), null).show();
    }

    /**
     * The slider sets compressionRate and the label. The encryption check is repeated when
     * Compress is tapped, so a file that became encrypted after the dialog opened goes to the
     * unlock prompt instead.
     */
    private void showCompressDialog(String path) {
        final Dialog dialog = new Dialog(ListPdfActivity.this);
        dialog.setContentView(R.layout.dialog_compress);
        dialog.setCancelable(true);
        dialog.show();

        final TextView percentText = dialog.findViewById(R.id.txtCompressRate);
        TextView compressText = dialog.findViewById(R.id.txtCompress);
        compressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!PDFUtils.isPDFEncrypted(path, getApplicationContext())) {
                    // The path is the task's only execute parameter; the rate and the activity go
                    // through the constructor.
                    new CompressTask(compressionRate, ListPdfActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                } else {
                    showUnlockFirstDialog(ListPdfActivity.this, path);
                }
            }
        });
        SeekBar seekBar = dialog.findViewById(R.id.seekBar);
        // This runs before the change listener is attached, so it does not update percentText.
        // Reading the progress back resets compressionRate to 40 even if an earlier dialog left it
        // at another value.
        seekBar.setProgress(40);
        compressionRate = seekBar.getProgress();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging to 65 shows "65%" and stores 65, which the Compress tap then hands to
                // CompressTask.
                percentText.setText(progress + "%");
                compressionRate = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * The positive button goes straight into the password dialog in "removePassword" mode for the
     * same path. The builder uses the given context, while button labels come from this activity's
     * resources.
     */
    private void showUnlockFirstDialog(Context context, String path) {
        new AlertDialog.Builder(context).setMessage("Please unlock PDF first")
                .setPositiveButton(getResources().getString(R.string.unlockPdf), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showGetPasswordDialog(path, "removePassword");
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null).show();
    }

    /**
     * The action string selects the task: "addPassword" runs EncryptionTask and "removePassword"
     * runs UnlockTask. Any other value only closes the dialog on OK. Being non-cancelable, the
     * dialog closes only through its two buttons.
     */
    public void showGetPasswordDialog(String path, String action) {
        final Dialog dialog = new Dialog(ListPdfActivity.this);
        dialog.setTitle(R.string.enter_password_txt);
        dialog.setContentView(R.layout.dialog_password);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        final EditText passwordText = dialog.findViewById(R.id.password_text);

        ((CheckBox) dialog.findViewById(R.id.show_password)).setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checked shows the text as plain; unchecked restores the masked password
                        // variation.
                        if (isChecked) {
                            passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
                        } else {
                            passwordText.setInputType(
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    }
                });

        Button dialogButton = dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The password is read when OK is tapped. The two checks are independent, but the
                // strings differ, so at most one task starts.
                if (action.equals("addPassword"))
                    new EncryptionTask(path, passwordText.getText().toString(), ListPdfActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                if (action.equals("removePassword"))
                    new UnlockTask(path, passwordText.getText().toString(), ListPdfActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        Button dialogButtonCancel = dialog.findViewById(R.id.dialogButtonCancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Writes each page of SRC as a separate one-page PDF beside the source and returns their paths
     * in page order. It runs on the calling thread, so a large file blocks the UI when called from
     * the split dialog.
     */
    public ArrayList<String> splitPDF(String SRC) {

        ArrayList<String> outFiles = new ArrayList<>();
        try {
            PdfReader reader = new PdfReader(SRC);
            // iText pages are numbered from 1, so the loop runs 1 to n inclusive; a 3-page file
            // yields three output files.
            int n = reader.getNumberOfPages();

            for (int page = 1; page <= n; page++) {
                Document document = new Document();
                // The extension after the last dot is replaced, so "/sdcard/a.PDF" at page 3
                // becomes "/sdcard/a3.pdf".
                String target = SRC.substring(0, SRC.lastIndexOf('.')) + page + ".pdf";
                Log.v("splitting", target);
                // The PdfCopy writer must be attached before document.open. Closing the document
                // finishes that page's file before the next iteration starts.
                PdfCopy copy = new PdfCopy(document, new FileOutputStream(target));
                document.open();
                copy.addPage(copy.getImportedPage(reader, page));
                document.close();
                outFiles.add(target);
            }
            reader.close();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListPdfActivity.this);
            alertDialogBuilder.setTitle("Done");
            alertDialogBuilder.setPositiveButton("OK", null);
            alertDialogBuilder.show();

            // The source's parent folder, where the page files were written, is passed so new
            // files can be picked up there.
            FileUtils.notifyFileSystemChanged(new File(SRC).getParent(), ListPdfActivity.this);
        } catch (IOException | DocumentException e) {
            // On failure an error dialog is shown and the list holds only the pages written before
            // the error.
            e.printStackTrace();
            new AlertDialog.Builder(ListPdfActivity.this).setTitle(R.string.error)
                    .setPositiveButton("OK", null).show();
        }
        return outFiles;
    }

    /**
     * Stores "en" under "prefKeyLanguage" in the default preferences, then launches MuPDFActivity
     * with the raw path parsed as a URI. The "edit" extra is set only when edit is false; when it
     * is true the extra is absent and the viewer uses its own default. Callers reach this only for
     * unencrypted files, so the fixed "password" string is not a real password.
     */
    private void openInMuPDF(String filePath, boolean edit) {
        Uri uri = Uri.parse(filePath);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("prefKeyLanguage", "en");
        spEditor.apply();
        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);

        if (!edit) intent.putExtra("edit", false);
        intent.setData(uri);
        intent.putExtra("password", "encrypted PDF password");
        intent.putExtra("linkhighlight", true);
        intent.putExtra("idleenabled", false);
        intent.putExtra("horizontalscrolling", true);
        intent.putExtra("docname", "PDF document name");
        startActivity(intent);
    }

    /**
     * The argument is a file extension key; matching is done on the file path suffix.
     */
    private Cursor queryPdfFiles(String extension) {
        // Queries the external volume's files table. Rows come back newest first by DATE_MODIFIED,
        // with the columns the adapter and the click handler read.
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE
        };
        String selection = getMimeSelection(extension);
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
        return getContentResolver().query(contentUri, projection, selection, null, sortOrder);
    }

    /**
     * Maps the extension key to one MimeUtils set and builds a path-suffix filter from it. An
     * unrecognised key returns null, which ContentResolver treats as no filter. This class only
     * passes "pdf", "pptx", "xlsx" or "docx", so "jpg" and default are never reached from here.
     */
    private String getMimeSelection(String type) {
        String result = null;
        switch (type) {
            case "docx":
                result = buildSelectionClause(MimeUtils.wordMimeTypesSet.iterator());
                break;
            case "xlsx":
                result = buildSelectionClause(MimeUtils.excelMimeTypesSet.iterator());
                break;
            case "pptx":
                result = buildSelectionClause(MimeUtils.powerPointMimeTypesSet.iterator());
                break;
            case "pdf":
                result = buildSelectionClause(MimeUtils.pdfMimeTypesSet.iterator());
                break;
            case "jpg":
                result = buildSelectionClause(MimeUtils.imageMimeTypesSet.iterator());
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds one OR-joined LIKE test per set entry on the path column. For entries "a" and "b" the
     * builder holds "(_data LIKE '%.a') OR (_data LIKE '%.b') OR ". Cutting just after the last
     * ")" drops the trailing " OR ". SQLite LIKE ignores ASCII case, so ".A" matches too. An empty
     * iterator gives an empty string, because lastIndexOf returns -1.
     */
    private String buildSelectionClause(Iterator<String> iterator) {
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            sb.append("(").append(MediaStore.Files.FileColumns.DATA).append(" LIKE '%.")
                    .append(iterator.next()).append("') OR ");
        }
        return sb.substring(0, sb.lastIndexOf(")") + 1);
    }
}
