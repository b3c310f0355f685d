/*
 * Hosts the app settings in a PreferenceFragment and handles nested preference screens in place,
 * using a stack of parent screens. When a nested screen opens, onPreferenceStartScreen pushes the
 * current screen and shows the new one. Back and the toolbar Up button both pop that stack until
 * it is empty, and only then leave the activity. SettingsFragment starts a library rescan right
 * away, and a library reset only after the user confirms it.
 */
package com.syterix.blazemusicplayer.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.syterix.blazemusicplayer.R;
import com.syterix.blazemusicplayer.services.BackgroundWorkService;

import java.util.Stack;

public class SettingsActivity extends AppCompatActivity implements PreferenceFragment.OnPreferenceStartScreenCallback {
    /**
     * Holds the screens to return to, most recent on top. For example, root → A → B leaves [root,
     * A], so back shows A, then root, then exits.
     */
    private Stack<PreferenceScreen> preferenceScreenStack = new Stack<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Settings");

    }

    @Override
    public void onBackPressed() {
        Log.i(getComponentName().getClassName(), "onBackPressed()  Called");

        // An empty stack means the root screen is showing, so back behaves normally and closes the
        // activity.
        if (preferenceScreenStack.isEmpty()) {
            super.onBackPressed();
        } else {
            // The fragment is looked up by tag so the popped parent screen can be restored in it,
            // which also restores the toolbar title.
            PreferenceFragment frag = (PreferenceFragment) getFragmentManager().findFragmentByTag(".SettingsFragment");
            setPreferenceScreen(frag, preferenceScreenStack.pop());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so it also steps back through nested screens
            // before leaving.
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment, PreferenceScreen preferenceScreen) {
        Log.i(getComponentName().getClassName(), "OnPreferenceStartScreen()  Called");
        // The current screen must be pushed before it is replaced, or back would have nothing to
        // return to.
        preferenceScreenStack.push(preferenceFragment.getPreferenceScreen());
        setPreferenceScreen(preferenceFragment, preferenceScreen);
        return true;
    }

    private void setPreferenceScreen(PreferenceFragment preferenceFragment, PreferenceScreen preferenceScreen) {
        // The toolbar title follows the screen shown, in both directions.
        setTitle(preferenceScreen.getTitle());
        preferenceFragment.setPreferenceScreen(preferenceScreen);
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.prefs);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            // Clicks are matched by comparing the preference key with string resources; the rescan
            // starts right away, with no confirmation.
            if (TextUtils.equals(preference.getKey(), getString(R.string.pref_rescan_manually))) {
                BackgroundWorkService.startRefreshDatabase(getActivity());
            } else if (TextUtils.equals(preference.getKey(), getString(R.string.pref_reset_library))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.pref_reset_library));
                builder.setIcon(android.R.drawable.stat_sys_warning);
                builder.setMessage(getString(R.string.pref_reset_library_summary));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackgroundWorkService.startResetDatabase(getActivity());
                        Toast.makeText(getActivity(), "Now resetting library in background", Toast.LENGTH_LONG).show();
                    }
                });
                // Passing null for the negative button only dismisses the dialog, so nothing is
                // reset.
                builder.setNegativeButton(android.R.string.no, null);
                builder.create().show();
            }
            // The base class is called for every click, including the two handled above, so nested
            // screens still open through onPreferenceStartScreen.
            return super.onPreferenceTreeClick(preference);
        }
    }
}
