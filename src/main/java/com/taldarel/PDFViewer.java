package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.taldarel.support.DownloadPdfCompleteListener;
import com.taldarel.support.FileHelper;

import java.io.File;

/**
 * Shows a PDF from a local path, or downloads it first when it comes from a URL.
 */
public class PDFViewer extends AppCompatActivity {

    Context mContext;
    CustomColors colors;
    PTDUser user;
    PDFView contentView; //our PDF view
    String title = null;
    String path = null;
    String fileOrUrl = null;
    String backTo = "home";
    Integer pageNumber = 0;
    FileHelper fileHelper;
    ViewGroup progressRotator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);
            setContentView(R.layout.pdf_view);

            //Get Intent
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            path = intent.getStringExtra("path");
            // backTo chooses which extra menu buttons appear; "prog" and "sched" each add a way
            // back. Without it, backTo stays "home".
            if (intent.getStringExtra("backTo") != null) {
                backTo = intent.getStringExtra("backTo");
            }
            fileOrUrl = intent.getStringExtra("fileOrUrl");

            setTitle(title);

            contentView = findViewById(R.id.pdfView);
            progressRotator = findViewById(R.id.rotator_holder);

            ///Download if a url, or fill 'path' with File Path
            if (!fileOrUrl.equals("file")) {//if from Url, download it, then show it
                // Takes the last path segment, e.g. ".../docs/plan.pdf" becomes "plan.pdf", stored
                // under PTDVideos in the app's external files directory.
                String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                String newPath = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos" + File.separator + fileName;
                if (fileHelper.haveNetworkConnection()) {
                    startProgress();
                    fileHelper.setDownloadPdfListener(new DownloadPdfCompleteListener() {
                        @Override
                        public void onComplete() {
                            endProgressBar();
                            // Reads the path field when it fires, not now, so it gets the local
                            // path assigned below rather than the URL.
                            showPDF(path);
                        }
                    });
                    fileHelper.asynchDownloadPdf(path, newPath);
                    path = newPath;//the local path
                }
            } else {
                showPDF(path);
            }

            setColors();
        }catch (Exception e){
            // Every failure in onCreate is logged under this message, not only file writes.
            Log.e("Exception","File write failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);
        if(backTo.equals("prog")){
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
            menu.add(0, R.id.back_to_program, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item1 = menu.findItem(R.id.back_to_program);
            colors.menuItemColor(item1);
        }else if(backTo.equals("sched")){
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
            // Uses the back_to_program label, but selecting it goes to the schedule.
            menu.add(0, R.id.back_to_schedule, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item1 = menu.findItem(R.id.back_to_schedule);
            colors.menuItemColor(item1);
        }else{
            menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.findItem(R.id.action_home);
            colors.menuItemColor(item);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;
            case R.id.back_to_program:
                goProgram();
                return true;
            case R.id.back_to_schedule:
                goSchedule();
                return true;
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void goHome() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void goProgram() {
        startActivity(new Intent(this, ShowProgram.class));
    }

    public void goSchedule() {
        startActivity(new Intent(this, ScheduleActivity.class));
    }

    private void showPDF(String path) {
        Uri uri = Uri.fromFile(new File(path));
        // Always opens on the first page, with no password and annotations not drawn.
        contentView.fromUri(uri)
                .enableSwipe(true)
                .enableDoubletap(true)
                .defaultPage(0)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {

                    }
                })
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {
                    }
                }).enableAnnotationRendering(false)
                .password(null)
                .load();

    }

    public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void endProgressBar(){
        progressRotator.setVisibility(View.GONE);
    }

    public void setColors(){
        ActionBar bar = getSupportActionBar();
        colors.updateActionBar(bar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundLayout = findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateProgressRotator(progressRotator);
    }

}
