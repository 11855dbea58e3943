package com.taldarel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The schedule screen that PDFViewer's "back to schedule" opens.
 */
public class ScheduleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Schedule");
        new CustomColors(this).updateActionBar(getSupportActionBar());
    }
}
