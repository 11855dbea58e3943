package com.taldarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The app's start and home: the signed-in user's name as title, and the ways to the messenger and
 * to the client selector.
 */
public class MainActivity extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        setContentView(R.layout.main_layout);
        if (!user.getUserName().equals(""))
            setTitle(user.getUserName());

        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage(findViewById(R.id.background_layout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openMessenger(View v) {
        startActivity(new Intent(this, InstantMessengerMain.class));
    }

    public void openClients(View v) {
        // TrainerSelector passes on a trainer whose stored client is someone else: clear the choice.
        if (!user.getType().equals("client"))
            user.setClientId(0);
        startActivity(new Intent(this, TrainerSelector.class));
    }
}
