/*
 * Shows the settings screen, tying three switches to boolean preferences and opening web pages,
 * bundled asset pages and a feedback email from tappable cards. onCreate finds the views, loads
 * saved values and attaches listeners that write each change straight back to its key. onResume
 * reloads all three switches so the screen matches storage. Every info card goes through
 * showLicenseDialog, which shows the given address in a WebView inside a cancelable dialog.
 */
package com.eltevel.gameboosterpro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.util.Objects;

public class Settings extends AppCompatActivity {

    /**
     * Built from the application context in onCreate and read by every switch listener, the
     * feedback card and onResume.
     */
    private PreferenceStore preferences;
    private SwitchCompat tipsSwitch;
    private SwitchCompat radarSwitch;
    private SwitchCompat newGameAlertSwitch;

    /**
     * Builds a new dialog on each call; url is loaded in the WebView and also handed to an outside
     * viewer by the browser link, while title is both shown and checked to decide whether that
     * link appears.
     */
    private void showLicenseDialog(final String url, String title) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.opensource_license_dialog);
        dialog.setCancelable(true);
        Button close = dialog.findViewById(R.id.close_license);
        TextView text = dialog.findViewById(R.id.title_source);
        text.setText(title);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        TextView openBrowser = dialog.findViewById(R.id.open_browser);
        // The label is underlined from index 0 to its full length so it reads as a link.
        SpannableString content = new SpannableString("(Open in Browser)");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        openBrowser.setText(content);
        // The browser link is hidden for the open-source title and for any page from the app's
        // own assets, since another app cannot open a file address of this app.
        if (title.contains("Open Source Licenses") || url.startsWith("file:")) {
            openBrowser.setVisibility(View.GONE);
        }
        openBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An implicit ACTION_VIEW intent lets the system choose an app for the address;
                // this only runs when the link was left visible.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            }
        });
        WebView view = dialog.findViewById(R.id.webView);
        view.loadUrl(url);
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // requireNonNull throws a NullPointerException if the theme gives no action bar, so
            // this screen needs a theme that has one.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        }

        /* Change status bar color for Android 5.0 and 5.1 */
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
        }

        preferences = new PreferenceStore(getApplicationContext());
        tipsSwitch = findViewById(R.id.switch_setting_tips);
        radarSwitch = findViewById(R.id.switch_setting_oto_game_radar);
        newGameAlertSwitch = findViewById(R.id.switch_setting_new_game_alert);

        newGameAlertSwitch.setChecked(preferences.getBoolean("TIPS", true));
        newGameAlertSwitch.setChecked(preferences.getBoolean("NEW_APP_BOOST_SWITCH", true));
        // GAME_RADAR defaults to off while the other keys default to on; onResume repeats these
        // defaults, so a change must be made in both places.
        radarSwitch.setChecked(preferences.getBoolean("GAME_RADAR", false));

        // There is no save button: each toggle is stored under NEW_APP_BOOST_SWITCH the moment it
        // happens.
        newGameAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                newGameAlertSwitch.setChecked(b);
                if (b) {
                    preferences.putBoolean("NEW_APP_BOOST_SWITCH", b);
                } else {
                    preferences.putBoolean("NEW_APP_BOOST_SWITCH", b);
                }
            }
        });
        // Stores each toggle under GAME_RADAR as it happens.
        radarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                radarSwitch.setChecked(b);
                if (b) {
                    preferences.putBoolean("GAME_RADAR", b);
                } else {
                    preferences.putBoolean("GAME_RADAR", b);
                }
            }
        });

        /* Game Booster Tips*/
        tipsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tipsSwitch.setChecked(b);
                if (b) {
                    preferences.putBoolean("TIPS", b);
                } else {
                    preferences.putBoolean("TIPS", b);
                }
            }
        });

        CardView policies = findViewById(R.id.privacy);
        policies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A remote page, so the browser link stays visible for it.
                showLicenseDialog("http://publisher.example/privacy_gpro.html", "Privacy - Policy");
            }
        });

        CardView terms = findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLicenseDialog("http://publisher.example/terms_of_use.html", "Terms of Use");
            }
        });

        CardView opensource = findViewById(R.id.licensetext);
        opensource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An asset page with the licenses title, so both checks in showLicenseDialog hide
                // the browser link.
                showLicenseDialog("file:///android_asset/license_l.html", "Open Source Licenses");
            }
        });

        CardView icons = findViewById(R.id.icons_authors);
        icons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also an asset page; the file: check alone hides the browser link here.
                showLicenseDialog("file:///android_asset/icons.html", "Icons / Logos / Animations Authors");
            }
        });

        CardView feedback_settings = findViewById(R.id.feedback_settings);
        feedback_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message/rfc822 type limits the chooser to mail-capable apps; the body lists
                // version, build type and LAUNCH_COUNT, so a count of 7 gives the line "Launch
                // Time 7".
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Game Booster PRO" + "4.6r");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Version" + " " + "4.6r" + "\n" + "Build Type" + " " + "release" + "\n" + "Launch Time" + " " + preferences.getInt("LAUNCH_COUNT", 0));
                // The catch turns an ActivityNotFoundException into a short toast instead of a
                // crash.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Feedback"));
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(Settings.this, "There are no email clients installed.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads every switch from storage; setChecked fires a listener only when the state
        // changes, and that listener just stores the value it was loaded from.
        tipsSwitch.setChecked(preferences.getBoolean("TIPS", true));
        newGameAlertSwitch.setChecked(preferences.getBoolean("NEW_APP_BOOST_SWITCH", true));
        radarSwitch.setChecked(preferences.getBoolean("GAME_RADAR", false));
    }
}
