/*
 * Lists the PDFs indexed in the external media store, newest first, and lets the user build an
 * ordered selection of them to merge. The row handlers in the inner cursor adapter share
 * selectedFiles and selectedCount with the activity. Each change relabels the merge button and
 * enables it only once two or more files are chosen, and the click handlers also rewrite the
 * numbered list in filesToMergeText. Pressing merge checks each chosen file for encryption through
 * PDFUtils, then asks for an output name and hands the paths and output path to MergingActivity.
 * The cursor is opened in onCreate and released in onDestroy.
 */
package com.veldatro.pfdallinone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.veldatro.pfdallinone.R;
import com.veldatro.pfdallinone.utility.Constants;
import com.veldatro.pfdallinone.utility.PDFUtils;
import com.veldatro.pfdallinone.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListPdfActivityMultiChoice extends AppCompatActivity {

    ListView pdfListView;
    TextView chooseFilesText;
    TextView mergeButton;
    /**
     * Absolute paths in the order the user picked them, which is also the order handed to the
     * merge screen. Each path appears at most once because every handler checks membership before
     * adding.
     */
    List<String> selectedFiles = new ArrayList<>();
    public Map<String,PdfDocument> filesToMerge;
    TextView filesToMergeText;

    /**
     * Mirrors selectedFiles.size(). The button label and the two-file threshold read this counter
     * rather than the list.
     */
    int selectedCount=0;
    /**
     * Set only when the name dialog's Done button is pressed.
     */
    String outputPath;
    String[] selectedPaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pdf_multi_choice);

        filesToMergeText = findViewById(R.id.txtFilesToMerge);
        pdfListView = findViewById(R.id.listView);
        chooseFilesText = findViewById(R.id.txtChooseFiles);
        mergeButton = findViewById(R.id.txtMerge);
        // The label reads "Merge 0 file(s)" until a row is touched.
        mergeButton.setText("Merge "+selectedCount +" file(s)");
        mergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fewer than two paths the click does nothing, so a single file never reaches
                // the merge screen.
                if (selectedFiles.size() >=2) {
                    selectedPaths = new String[selectedFiles.size()];
                    selectedFiles.toArray(selectedPaths);
                    boolean okToMerge = true;
                    // Stops at the first encrypted file, shows one alert and leaves okToMerge
                    // false so the name dialog is skipped. For example, with [a, b] where b is
                    // locked, a passes, b triggers the alert, and the loop ends.
                    for (String file:selectedFiles) {
                        if (PDFUtils.isPDFEncrypted(file,getApplicationContext())) {
                            okToMerge = false;
                            new AlertDialog.Builder(ListPdfActivityMultiChoice.this)
                                    .setMessage("Please unlock PDF(s) first")
                                    .setPositiveButton(getResources().getString(R.string.ok), null)
                                    .show();
                            break;
                        }
                    }

                    if (okToMerge) showNameDialog(ListPdfActivityMultiChoice.this);

                } else {
                    return;
                }
            }
        });

        // The adapter takes over this cursor. It stays open for the activity's life and is
        // released in onDestroy.
        Cursor cursor = queryPdfCursor();
        PDFFileAdapterMultiChoice adapter = new PDFFileAdapterMultiChoice(this, cursor);
        pdfListView.setAdapter(adapter);

        ImageView homeButton = findViewById(R.id.ic_back);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon behaves like the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the media cursor that the adapter lists.
        ((CursorAdapter) pdfListView.getAdapter()).changeCursor(null);
    }

    /**
     * Asks for the merged file's name and launches the merge on Done. The dialog is sized from the
     * screen: on a 1080 x 1920 display it is 6*1080/7 = 925 px wide and 1920/3 = 640 px high,
     * using integer division.
     */
    private void showNameDialog(Context context) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_request_name);
        // Multiplying before dividing keeps the width one pixel closer. Dividing first would give
        // 6*(1080/7) = 6*154 = 924.
        dialog.getWindow().setLayout(6*width/7,height/3);
        dialog.show();
        final EditText inputName = dialog.findViewById(R.id.inputName);
        final Button doneButton = dialog.findViewById(R.id.dialogButtonOK);
        Button cancelButton = dialog.findViewById(R.id.dialogButtonCancel);

        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After any edit, Done is enabled only while the field holds text, so clearing the
                // name blocks submission.
                if (inputName.getText().toString().equals("")) {
                    doneButton.setEnabled(false);
                } else {
                    doneButton.setEnabled(true);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                String newName = inputName.getText().toString();
                // Every ".pdf" in the name is removed before one is appended. "report.pdf" and
                // "report" both give report.pdf, while "a.pdf.b" becomes a.b.pdf.
                newName = newName.replace(".pdf","");
                // The parts are joined by plain concatenation, so any separators between the
                // storage root, the folder and the name come from MERGE_FOLDER.
                outputPath  = Environment.getExternalStorageDirectory() + Constants.MERGE_FOLDER + newName + ".pdf";
                Intent intent = new Intent(ListPdfActivityMultiChoice.this,MergingActivity.class);
                // The cast holds because selectedFiles is created as an ArrayList. The paths keep
                // their selection order.
                intent.putStringArrayListExtra("sourcePathList", (ArrayList<String>) selectedFiles);
                intent.putExtra("fileOutput", outputPath);
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing without Done leaves the selection and outputPath untouched.
                dialog.dismiss();
            }
        });
    }

    /**
     * Queries the external files collection for rows whose DATA path ends in .pdf, sorted by
     * modification time descending. _ID is in the projection because CursorAdapter requires an _id
     * column.
     */
    private Cursor queryPdfCursor() {
        Uri uri = MediaStore.Files.getContentUri("external");

        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE };


        // No directory is filtered, so matching PDFs anywhere on the external volume are listed.
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf'";

        String order = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";

        return getContentResolver().query(uri, projection, selection, null, order);
    }

    /** CursorAdapter listing PDF files that can be picked for merging. */
    public class PDFFileAdapterMultiChoice extends CursorAdapter {
        private LayoutInflater inflater;

        /**
         * The inflater is fetched once here and reused for every row created in newView.
         */
        PDFFileAdapterMultiChoice(Context context, Cursor c) {
            super(context, c);
            inflater = (LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.list_pdf_file_row_multi_choice, parent, false);
            return view;
        }

        /**
         * Runs for each row as it is shown, recycled views included. Every listener is set again
         * and captures the path of the row now bound, so a reused view never acts on its previous
         * file.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            LinearLayout linearLayout = view.findViewById(R.id.item_merge);

            ImageView imgCheck = view.findViewById(R.id.check);
            ImageView imgUncheck = view.findViewById(R.id.uncheck);

            TextView title = view.findViewById(R.id.txtFileName);
            TextView subTitle = view.findViewById(R.id.txtDate);
            CheckBox checkBox = view.findViewById(R.id.checkbox);

            final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            // Shows the text after the last slash. A path without one gives lastIndexOf -1 and
            // therefore the whole string.
            title.setText(path.substring(path.lastIndexOf("/")+1));

            // Both columns are read as strings and parsed. The subtitle joins the formatted size
            // and date with four spaces.
            long dateModified = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
            int size = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE)));
            subTitle.setText(Utils.buildTextFileSize(size) + "    " + Utils.longToDateString(dateModified));

            // Like the handlers below, this one adds only an absent path and removes only a present
            // one, so the count always equals the list's size.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A path that is no longer a regular file is neither added nor removed. The
                    // user gets a toast and only the button state is recomputed. Unlike the click
                    // handlers below, this one does not rewrite filesToMergeText.
                    File checkFile = new File(path);
                    if (checkFile.isFile()) {
                        if (isChecked) {
                            if (!selectedFiles.contains(path)) {
                                selectedCount++;
                                selectedFiles.add(path);
                            }
                            mergeButton.setText("Merge "+selectedCount+" file(s)");
                        } else {
                            if (selectedFiles.remove(path)) selectedCount--;
                            mergeButton.setText("Merge "+selectedCount+" file(s)");
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "It is not a file", Toast.LENGTH_LONG).show();
                    // Recomputed on every call: a count of 1 disables the button, and 2 or more
                    // enables it.
                    if (selectedCount < 2) {
                        mergeButton.setEnabled(false);
                    } else {
                        mergeButton.setEnabled(true);
                    }
                }
            });

            // Only adds. Clicking this on a row that is already selected leaves the selection and
            // the list text unchanged.
            imgCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File checkFile = new File(path);
                    int i=0;
                    String selectedFileList = "";

                    if (checkFile.isFile()) {
                        if (!selectedFiles.contains(path)){
                            selectedCount++;
                            selectedFiles.add(path);
                            mergeButton.setText("Merge "+selectedCount+" file(s)");

                            // Rebuilds the numbered list from scratch. Selecting a.pdf and then
                            // b.pdf gives "1. a.pdf\n2. b.pdf\n".
                            for (String file : selectedFiles) {
                                i++;
                                selectedFileList=selectedFileList+(String.valueOf(i) + ". " + file.substring(file.lastIndexOf("/") + 1) + "\n");
                            }
                            filesToMergeText.setText(selectedFileList);
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "It is not a file", Toast.LENGTH_LONG).show();
                    if (selectedCount < 2) {
                        mergeButton.setEnabled(false);
                    } else {
                        mergeButton.setEnabled(true);
                    }
                }
            });

            // Only removes, and only a path that is already selected. A file deleted since it was
            // listed fails isFile and therefore stays selected.
            imgUncheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File checkFile = new File(path);
                    int i=0;
                    String selectedFileList = "";

                    if (checkFile.isFile()) {
                        if (selectedFiles.contains(path)){
                            selectedCount--;
                            selectedFiles.remove(path);
                            mergeButton.setText("Merge "+selectedCount+" file(s)");

                            // Numbers are reassigned after removal. Dropping a.pdf from [a.pdf,
                            // b.pdf, c.pdf] gives "1. b.pdf\n2. c.pdf\n", and an empty selection
                            // leaves the text blank.
                            for (String file : selectedFiles) {
                                i++;
                                selectedFileList=selectedFileList+(String.valueOf(i) + ". " + file.substring(file.lastIndexOf("/") + 1) + "\n");
                            }
                            filesToMergeText.setText(selectedFileList);
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "It is not a file", Toast.LENGTH_LONG).show();
                    if (selectedCount < 2) {
                        mergeButton.setEnabled(false);
                    } else {
                        mergeButton.setEnabled(true);
                    }
                }
            });

            // Tapping the row body toggles the row. An absent path is appended at the end, a
            // present one is removed, and the list text is rebuilt either way.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File checkFile = new File(path);
                    int i=0;
                    String selectedFileList = "";

                    if (checkFile.isFile()) {
                        if (!selectedFiles.contains(path)){
                            selectedCount++;
                            selectedFiles.add(path);
                            mergeButton.setText("Merge "+selectedCount+" file(s)");

                            for (String file : selectedFiles) {
                                i++;
                                selectedFileList=selectedFileList+(String.valueOf(i) + ". " + file.substring(file.lastIndexOf("/") + 1) + "\n");
                            }
                            filesToMergeText.setText(selectedFileList);
                        } else {
                            // Reached only when the path is present, so the decrement keeps the
                            // count equal to the list's size.
                            selectedCount--;
                            selectedFiles.remove(path);
                            mergeButton.setText("Merge "+selectedCount+" file(s)");

                            for (String file : selectedFiles) {
                                i++;
                                selectedFileList=selectedFileList+(String.valueOf(i) + ". " + file.substring(file.lastIndexOf("/") + 1) + "\n");
                            }
                            filesToMergeText.setText(selectedFileList);
                        }
                    }
                    else
                        Toast.makeText(getApplicationContext(), "It is not a file", Toast.LENGTH_LONG).show();
                    // Uses the same two-file rule as the other handlers, so the button's state
                    // always follows the latest count.
                    if (selectedCount < 2) {
                        mergeButton.setEnabled(false);
                    } else {
                        mergeButton.setEnabled(true);
                    }
                }
            });


        }

    }

}
