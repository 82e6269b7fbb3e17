/*
 * Builds the launcher screen from three fragments added to their containers in one transaction,
 * and counts launches in the stored settings. Both steps run only on a fresh start, never when the
 * activity is rebuilt from saved state.
 */
package com.eltevel.gameboosterpro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltevel.gameboosterpro.adapter.AppListFragment;
import com.eltevel.gameboosterpro.monitor.GameToolsFragment;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;
import com.eltevel.gameboosterpro.ui.PingFragment;

/**
 * The launcher screen: the game list, the game tools and the anti-ping card, one under another.
 * Each start adds 1 to LAUNCH_COUNT, which the rate and feedback code reads.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On a rebuild the fragment manager restores the three fragments itself. Adding them again
        // would stack extra copies, and the count would also grow on every rotation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.app_list_container, new AppListFragment())
                    .add(R.id.game_tools_container, new GameToolsFragment())
                    .add(R.id.ping_container, new PingFragment())
                    .commit();
            PreferenceStore prefs = new PreferenceStore(this);
            // The count is read and then written, so a missing key counts from 0: the first launch
            // stores 1 and the second stores 2.
            prefs.putInt("LAUNCH_COUNT", prefs.getInt("LAUNCH_COUNT", 0) + 1);
        }
    }
}
