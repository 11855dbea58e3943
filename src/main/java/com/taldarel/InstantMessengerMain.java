package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the messenger and conversation pages in a tabbed pager.
 */
public class InstantMessengerMain extends AppCompatActivity {

    Context mContext;
    CustomColors colors;
    PTDUser user;
    String title;
    ImMessenger imMessenger;
    ImChannels imChannels;
    FileHelper fileHelper;
    ImHelper imHelper;
    ViewGroup progressRotator;
    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure here is only logged, which can leave the screen partly set up.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            colors = new CustomColors(mContext);
            fileHelper = new FileHelper(mContext);
            imHelper = new ImHelper(mContext);
            setContentView(R.layout.messenger_main);
            setTitle("Messenger");

            progressRotator = findViewById(R.id.rotator_holder);
            tabLayout = findViewById(R.id.messenger_tabs);
            viewPager = findViewById(R.id.messenger_viewpager);
            // Must run before setupWithViewPager, which builds the tabs from the adapter's titles,
            // and before channels is assigned, because it creates imChannels.
            setupViewPager();
            tabLayout.setupWithViewPager(viewPager);

            setColors();

            // ImChannels reads this list when its view is created, so it is filled here in
            // onCreate.
            imChannels.channels = imHelper.loadImChannels();
            // Needs the channels just loaded.
            hideTabsIfOnlyOneChannel();

        } catch (Exception e) {
            Log.e("Exception", "Messenger Main setup failed: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);
        menu.add(0, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                return true;

            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void goHome() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void hideTabsIfOnlyOneChannel(){
        // With 0 or 1 channels there is nothing to switch between, so the tabs are hidden.
        if(imChannels.channels.size() < 2){
            tabLayout.setVisibility(TabLayout.GONE);
        }else{
            tabLayout.setVisibility(TabLayout.VISIBLE);
        }
    }

    private void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // After a configuration change the pager shows the pages that the fragment manager
        // restored, so the fields take those; new pages are made only on a first start.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof ImMessenger) {
                imMessenger = (ImMessenger) page;
            } else if (page instanceof ImChannels) {
                imChannels = (ImChannels) page;
            }
        }
        if (imMessenger == null) {
            imMessenger = new ImMessenger();
        }
        // Add order fixes the page index: messenger is 0 and conversations is 1.
        adapter.addFragment(imMessenger, "MESSENGER");
        if (imChannels == null) {
            imChannels = new ImChannels();
        }
        adapter.addFragment(imChannels, "CONVERSATIONS");
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fires for every page selection, including a return to the conversations page.
                imMessenger.viewPagerPageChanged();
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    public void setCurrentChannel(String channelId){
        // Page 0 is the messenger page added first in setupViewPager.
        viewPager.setCurrentItem(0);
        imMessenger.setCurrentChannel(channelId);
    }

    public void setColors(){
        ActionBar bar = getSupportActionBar();
        colors.updateActionBar(bar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundLayout = findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundLayout);
        colors.updateTabs(tabLayout);

        colors.updateProgressRotator(progressRotator);
    }

    @Override
    protected void onDestroy() {
        // Runs before super so the shared database instance is released while the activity is
        // still being torn down.
        PTDDatabase.destroyInstance(); //releases the database instance
        super.onDestroy();
    }

    /**
     * Fragments and titles are kept in parallel lists; addFragment keeps them at the same index.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    List<Exception> exceptions = new ArrayList<>();


}
