package com.jalvomex.nadadering.pubgoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every screen: sets the subclass's content view and installs its Toolbar
 * (R.id.toolbar) as the action bar, with Up to the first parent screen the manifest declares.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the first of an activity's parent screens that this app declares, once per key.
     */
    public static class ParentChecker {
        private final Map<String, String> parents = new HashMap<>();

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String key) {
            if (!parents.containsKey(key)) {
                parents.put(key, findParent(activity));
            }
            return parents.get(key) != null;
        }

        static String findParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called with a toolbar colour swatch and its text colour (-1 for none); no swatch source is
     * built in, so the screens keep the theme's colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
