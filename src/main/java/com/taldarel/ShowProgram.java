package com.taldarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The program screen that PDFViewer's "back to program" opens.
 */
public class ShowProgram extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Program");
        new CustomColors(this).updateActionBar(getSupportActionBar());
    }
}
