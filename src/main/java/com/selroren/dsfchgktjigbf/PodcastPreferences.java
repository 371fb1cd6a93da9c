/*
 * Activity for the podcast settings screen. It hosts PodcastPreferencesFragment in its content
 * container, sets up a toolbar with an up arrow, and finishes when that arrow is pressed. The
 * static getDefaultPlayMode lets other code read the saved DEFAULT_PLAY_MODE choice, falling back
 * to STREAM. onStop reports the stop to AdManager.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The stored string must be a PlayerType constant name, since valueOf throws on any
            // other value. When nothing is saved, STREAM's name is used.
            playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace removes any fragment already in the container, so a recreated activity still
        // shows one preferences fragment.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // If the layout has no toolbar, the action bar setup below applies to the theme's bar, if
        // there is one.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity, and the event is still passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }
}
