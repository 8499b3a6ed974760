/*
 * Shows a list of the audio screens and opens the one that is tapped. setContentView builds one
 * title per SCREENS entry from that activity's label. It falls back to the class's simple name
 * when the package manager does not know the activity. Because titles are added in array order, a
 * tapped row's position indexes SCREENS directly to build the Intent.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen (listed in R.array.activity_000_classes): one row per audio screen.
 */
public class LauncherActivity extends AndromoActivity {

    /**
     * Row order follows this array, and both the titles and the click positions index it, so rows
     * and their targets stay aligned.
     */
    static final Class<?>[] SCREENS = {
            Audio453998.class,
            Audio453999.class,
            Audio454000.class,
            Audio454001.class,
            Audio454003.class,
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
        List<CharSequence> titles = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            try {
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, screen), 0)
                        .loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                titles.add(screen.getSimpleName());
            }
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
    }
}
