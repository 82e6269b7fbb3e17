/*
 * Drives the Settings activity through Robolectric. Toggling its three switches must write
 * booleans to the default shared preferences, and a pause and resume must load those values back
 * into the switches. Each information card must open a dialog with the right title and loaded
 * page, with a browser button only for web pages. The feedback card must start a mail chooser.
 */
package com.eltevel.gameboosterpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the Settings screen's switches, web dialogs and feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void switchesStoreTogglesAndReloadOnResume() {
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
        Settings a = c.get();
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        CompoundButton tips = a.findViewById(R.id.switch_setting_tips);
        CompoundButton radar = a.findViewById(R.id.switch_setting_oto_game_radar);
        CompoundButton alert = a.findViewById(R.id.switch_setting_new_game_alert);
        // One click each flips TIPS from on to off, GAME_RADAR from off to on and
        // NEW_APP_BOOST_SWITCH from on to off; every getBoolean fallback below is the opposite of
        // the expected value, so a missing key also fails.
        tips.performClick();
        radar.performClick();
        alert.performClick();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        assertFalse(p.getBoolean("TIPS", true));
        assertTrue(p.getBoolean("GAME_RADAR", false));
        assertFalse(p.getBoolean("NEW_APP_BOOST_SWITCH", true));

        // Writing the opposite values directly and then pausing and resuming checks that resuming
        // re-reads the preferences rather than keeping the switches' current state.
        p.edit().putBoolean("TIPS", true).putBoolean("GAME_RADAR", false)
                .putBoolean("NEW_APP_BOOST_SWITCH", true).commit();
        c.pause().resume();
        assertTrue(tips.isChecked());
        assertFalse(radar.isChecked());
        assertTrue(alert.isChecked());
    }

    @Test
    public void cardsOpenWebDialogsLinkHiddenForAssetPages() {
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        // Each row holds the card's view id, the expected dialog title and the expected loaded
        // URL.
        Object[][] cases = {
                {R.id.privacy, "Privacy - Policy", "http://publisher.example/privacy_gpro.html"},
                {R.id.terms, "Terms of Use", "http://publisher.example/terms_of_use.html"},
                {R.id.licensetext, "Open Source Licenses", "file:///android_asset/license_l.html"},
                {R.id.icons_authors, "Icons / Logos / Animations Authors", "file:///android_asset/icons.html"}};
        for (Object[] k : cases) {
            a.findViewById((Integer) k[0]).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            assertEquals(k[1], ((TextView) d.findViewById(R.id.title_source)).getText().toString());
            assertEquals(k[2], shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
            // Pages loaded from app assets, with file: URLs, must hide the open-in-browser button,
            // while web pages show it.
            int shown = k[2].toString().startsWith("file:") ? View.GONE : View.VISIBLE;
            assertEquals(shown, d.findViewById(R.id.open_browser).getVisibility());
        }
    }

    @Test
    public void feedbackStartsEmailChooser() {
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        a.findViewById(R.id.feedback_settings).performClick();
        // The chooser carries the real mail intent in EXTRA_INTENT, so the recipient is read from
        // that inner intent.
        Intent chooser = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
