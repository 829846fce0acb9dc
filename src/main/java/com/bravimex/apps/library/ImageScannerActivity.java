/*
 * Shows the image scanner screen from its layout and keeps it open when the user touches outside
 * its window.
 */
package com.bravimex.apps.library;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ImageScannerActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_scanner);

        setFinishOnTouchOutside(false);


    }

}
