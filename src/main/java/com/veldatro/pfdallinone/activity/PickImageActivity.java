/*
 * Lets the user pick a single image with the ImagePicker library, then opens ConvertActivity with
 * that image's path to turn it into a PDF.
 */
package com.veldatro.pfdallinone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.veldatro.pfdallinone.R;

public class PickImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_image);

        ImageView pickBack = findViewById(R.id.ic_back);
        pickBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView pickerText = findViewById(R.id.txtSelectImage);
        pickerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // single() limits the picker to one image. The choice comes back through
                // onActivityResult.
                ImagePicker.create(PickImageActivity.this)
                        .single()
                        .toolbarImageTitle("Tap to select a image")
                        .start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // shouldHandle picks out results that came from the picker. Any other result only reaches
        // super.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            Image image = ImagePicker.getFirstImageOrNull(data);
            Intent intent = new Intent(PickImageActivity.this, ConvertActivity.class);
            intent.putExtra("fileInputPath", image.getPath());
            // The path is passed under fileInputPath, the same extra name PDFToExcelActivity
            // reads. The mode value tells ConvertActivity which conversion to run.
            intent.putExtra("type-to-type", "image-to-pdf");
            startActivity(intent);
        }
        // super is called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
