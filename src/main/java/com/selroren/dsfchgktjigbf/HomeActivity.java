/*
 * Builds the home list at run time from the activities the package itself declares, not from a
 * fixed table. onCreate fills screenClasses and the shown titles in the same order, and
 * onItemClick uses the tapped position to pick the class to start. The remaining overrides set the
 * layout and tell the base activity that this screen has no parent and is not a detail screen.
 */
package com.selroren.dsfchgktjigbf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and the parent of every audio screen (R.array.activity_000_classes). Lists the
 * audio screens the manifest declares by their titles; a tap opens that screen.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names parallel to the adapter's titles, so a list position indexes both.
     */
    private final List<String> screenClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        PackageManager packageManager = getPackageManager();
        ActivityInfo[] activities;
        try {
            activities = packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail, so the error is rethrown
            // unchecked instead of handled.
            throw new IllegalStateException(e);
        }
        List<String> titles = new ArrayList<>();
        // Example: com.selroren.dsfchgktjigbf.Audio000001 matches, while AudioService or
        // Audio1Activity do not, since the name must end in digits right after Audio.
        for (ActivityInfo activity : activities) {
            // The audio screens are AudioNNNNNN; their label is their AudioNNNNNN_activity_title.
            if (activity.name.matches(".*\\.Audio\\d+")) {
                screenClasses.add(activity.name);
                titles.add(activity.loadLabel(packageManager).toString());
            }
        }

        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Starts the screen by class name, which resolves because every name was read from this
        // package's own activity list.
        startActivity(new Intent().setClassName(this, screenClasses.get(position)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The top screen has no parent.
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
