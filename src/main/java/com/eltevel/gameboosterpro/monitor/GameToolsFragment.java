/*
 * Settings screen for three in-game tools: an FPS readout, a ping readout and an on-screen
 * crosshair. onCreateView inflates the layout, binds the view fields, restores every control from
 * PreferenceStore and then attaches listeners that write each change straight back to the same
 * store. The three tool switches start or stop FPSService, PingService and CrosshairService, but
 * on API 23+ only once the draw-over-other-apps permission is granted. Every crosshair setting
 * change also bumps a shared change counter (CHANGE_COUNT_KEY). The crosshair preview image is
 * redrawn from the stored style by updateCrosshairPreview, which the picker dialog, onCreateView
 * and onResume all call.
 */
package com.eltevel.gameboosterpro.monitor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.crosshair.CrosshairService;
import com.eltevel.gameboosterpro.fps.FPSService;
import com.eltevel.gameboosterpro.ping.PingService;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

/**
 * Holds no settings of its own: the view fields only mirror PreferenceStore, which is the single
 * source of state shared with the services and with later visits to this screen.
 */
public class GameToolsFragment extends Fragment {
    /**
     * View references stay null until bindViews runs inside onCreateView, so none of them may be
     * touched before that point.
     */
    SwitchCompat fpsSwitch;
    SeekBar fpsSizeBar;
    ColorSeekBar fpsColorBar;
    TextView fpsSizeText;
    SwitchCompat pingSwitch;
    SeekBar pingSizeBar;
    ColorSeekBar pingColorBar;
    TextView pingSizeText;
    SwitchCompat crosshairSwitch;
    ColorSeekBar crosshairColorBar;
    SeekBar crosshairSizeBar;
    TextView crosshairSizeText;
    Button crosshairThemeButton;
    CheckBox fixOtherGameBox;
    ImageView crosshairPreview;

    /**
     * Builds a one-shot dialog of eight style thumbnails, with a fresh dialog and listeners on
     * each call. Picking the Nth thumbnail stores style N, closes the dialog, bumps the change
     * counter and redraws the preview, so the fragment's image matches the choice at once.
     */
    private void showCrosshairPicker() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_crosshair_picker);
        // Back or an outside tap also dismisses the dialog, but that path runs none of the
        // handlers below, so it neither bumps the counter nor refreshes the preview.
        dialog.setCancelable(true);
        // Every listener below captures this store, so all writes from the dialog go through one
        // instance.
        final PreferenceStore prefs = new PreferenceStore(dialog.getContext());
        ImageView img1 = dialog.findViewById(R.id.crosshairdialog1);
        ImageView img2 = dialog.findViewById(R.id.crosshairdialog2);
        ImageView img3 = dialog.findViewById(R.id.crosshairdialog3);
        ImageView img4 = dialog.findViewById(R.id.crosshairdialog4);
        ImageView img5 = dialog.findViewById(R.id.crosshairdialog5);
        ImageView img6 = dialog.findViewById(R.id.crosshairdialog6);
        ImageView img7 = dialog.findViewById(R.id.crosshairdialog7);
        ImageView img8 = dialog.findViewById(R.id.crosshairdialog8);
        Button cancel = dialog.findViewById(R.id.crosshairstylecancel);
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1);
                dialog.cancel();
                // Read-then-write increment: with a stored count of 4 this writes 5; a missing key
                // starts from 0, so the first change stores 1.
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 2);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 3);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 4);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 5);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 6);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 7);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        img8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putInt(PrefKeys.CROSSHAIR_STYLE_KEY, 8);
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        // Cancel stores no style but still bumps the counter and redraws the preview from whatever
        // style is already stored.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                updateCrosshairPreview(prefs);
            }
        });
        // show() returns at once; the stored style changes later, only inside the click handlers.
        dialog.show();
    }

    /**
     * Looks up every control by id in the inflated root; it must run before any restore or
     * listener code in onCreateView.
     */
    private void bindViews(View rootView) {
        fpsSwitch = rootView.findViewById(R.id.swtch_fps);
        fpsSizeBar = rootView.findViewById(R.id.textsize_current_seekbar);
        fpsColorBar = rootView.findViewById(R.id.colorSliderFPS);
        fpsSizeText = rootView.findViewById(R.id.textsize_current_text);
        pingSwitch = rootView.findViewById(R.id.swtch_png_montor);
        pingSizeBar = rootView.findViewById(R.id.textsize_current_seekbar_ping);
        pingColorBar = rootView.findViewById(R.id.colorSliderPing);
        pingSizeText = rootView.findViewById(R.id.textsize_current_text_ping);
        crosshairSwitch = rootView.findViewById(R.id.swtch_crosshairr);
        crosshairSizeBar = rootView.findViewById(R.id.imgsize_current_seekbar_crosshair);
        crosshairSizeText = rootView.findViewById(R.id.imgsize_current_text_crosshair);
        crosshairColorBar = rootView.findViewById(R.id.colorSliderCH);
        crosshairThemeButton = rootView.findViewById(R.id.crosshair_theme_button);
        fixOtherGameBox = rootView.findViewById(R.id.fixothergame);
        crosshairPreview = rootView.findViewById(R.id.crosshair_current);
    }

    /**
     * Prompt asking the user to rate the app or send feedback. All three buttons set
     * RATE_APP_KEY to false, which stops further prompts.
     */
    private void showRateDialog() {
        // Unlike the picker, this dialog is built from getContext(); it is shown only while the
        // stored RATE_APP_KEY is still true, checked by each caller.
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(true);
        final PreferenceStore prefs = new PreferenceStore(dialog.getContext());
        Button rate = dialog.findViewById(R.id.rate_button);
        Button feedback = dialog.findViewById(R.id.feedback_button);
        Button notShow = dialog.findViewById(R.id.not_show_button);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putBoolean("RATE_APP_KEY", false);
                // The package name is the app's store listing id, appended to both store URIs
                // below.
                String appPackageName = getContext().getPackageName();
                // Tries the store app's market scheme first; if no activity handles it,
                // ActivityNotFoundException sends the user to the web listing instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.cancel();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
                // message/rfc822 limits the chooser to apps that handle email; if none are
                // installed the catch below shows a toast instead of crashing.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Game Booster Pro 4.6r");
                // The body reports the stored LAUNCH_COUNT, or 0 if it was never written.
                intent.putExtra(Intent.EXTRA_TEXT, "Version 4.6r\nBuild Type release\nLaunch Time " + prefs.getInt("LAUNCH_COUNT", 0));
                try {
                    startActivity(Intent.createChooser(intent, "Feedback"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        notShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Maps the stored style to a drawable: 1 to 8 select ic_ch1 to ic_ch8; a missing key defaults
     * to 1, and any other value such as 0 or 9 falls through to ic_ch1 as well.
     */
    private void updateCrosshairPreview(PreferenceStore prefs) {
        if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 1) {
            crosshairPreview.setImageResource(R.drawable.ic_ch1);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 2) {
            crosshairPreview.setImageResource(R.drawable.ic_ch2);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 3) {
            crosshairPreview.setImageResource(R.drawable.ic_ch3);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 4) {
            crosshairPreview.setImageResource(R.drawable.ic_ch4);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 5) {
            crosshairPreview.setImageResource(R.drawable.ic_ch5);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 6) {
            crosshairPreview.setImageResource(R.drawable.ic_ch6);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 7) {
            crosshairPreview.setImageResource(R.drawable.ic_ch7);
        } else if (prefs.getInt(PrefKeys.CROSSHAIR_STYLE_KEY, 1) == 8) {
            crosshairPreview.setImageResource(R.drawable.ic_ch8);
        } else {
            // Out-of-range styles show the first crosshair rather than leaving the old image.
            crosshairPreview.setImageResource(R.drawable.ic_ch1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_root, container, false);
        bindViews(rootView);
        // One store is shared by every listener created in this method; each listener writes
        // through it immediately, so there is no separate save step.
        final PreferenceStore prefs = new PreferenceStore(getContext());
        fpsSwitch.setChecked(prefs.getBoolean(PrefKeys.FPS_STATUS_KEY, false));
        // Default text sizes are 18 for FPS, 14 for ping and 50 for the crosshair when nothing is
        // stored yet.
        fpsSizeBar.setProgress(prefs.getInt(PrefKeys.FPS_TEXT_SIZE_KEY, 18));
        fpsSizeText.setText(prefs.getInt(PrefKeys.FPS_TEXT_SIZE_KEY, 18) + " sp");
        // Restored values are applied before the listeners below are attached, so restoring them
        // writes nothing back.
        fpsColorBar.setColor(prefs.getInt(PrefKeys.FPS_THEME_COLOR_KEY, Color.RED));
        crosshairColorBar.setColor(prefs.getInt(PrefKeys.CROSSHAIR_THEME_COLOR_KEY, Color.RED));
        pingColorBar.setColor(prefs.getInt(PrefKeys.PING_THEME_COLOR_KEY, Color.RED));
        // A click listener, unlike a checked-change listener, does not fire when setChecked is
        // called from code, so resetting the switch inside this handler does not run it again.
        fpsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings.canDrawOverlays exists only from API 23; on older releases the overlay
                // permission is granted at install, so the lower branches start the service
                // without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // By the time onClick runs the switch has already toggled, so isChecked
                    // reports the new state the user asked for.
                    if (Settings.canDrawOverlays(getActivity())) {
                        if (fpsSwitch.isChecked()) {
                            getActivity().startService(new Intent(getActivity(), FPSService.class));
                            prefs.putBoolean(PrefKeys.FPS_STATUS_KEY, true);
                            if (prefs.getBoolean("RATE_APP_KEY", true)) {
                                showRateDialog();
                            }
                        } else {
                            getActivity().stopService(new Intent(getActivity(), FPSService.class));
                            prefs.putBoolean(PrefKeys.FPS_STATUS_KEY, false);
                        }
                    } else {
                        // Opens this app's overlay-permission page in system settings; the request
                        // code 1234 is shared by all three switches.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), 1234);
                        prefs.putBoolean(PrefKeys.FPS_STATUS_KEY, false);
                        // Forces the switch back off and stores false, so the user has to toggle
                        // it again once the permission is granted.
                        fpsSwitch.setChecked(false);
                        // The toast uses a custom layout; the root view found in rootView is
                        // passed as the inflate parent only so layout params resolve.
                        View layout = getLayoutInflater().inflate(R.layout.toast_permission_custom, (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
                        Toast toast = new Toast(getActivity().getApplicationContext());
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    }
                } else if (fpsSwitch.isChecked()) {
                    // Pre-API-23 path: same start, save and rate-prompt steps as the permitted
                    // branch above.
                    getActivity().startService(new Intent(getActivity(), FPSService.class));
                    prefs.putBoolean(PrefKeys.FPS_STATUS_KEY, true);
                    if (prefs.getBoolean("RATE_APP_KEY", true)) {
                        showRateDialog();
                    }
                } else {
                    getActivity().stopService(new Intent(getActivity(), FPSService.class));
                    prefs.putBoolean(PrefKeys.FPS_STATUS_KEY, false);
                }
            }
        });
        // onProgressChanged fires for both drags and setProgress calls; fromUser is ignored, so
        // each reported value is shown and saved, e.g. dragging from 18 to 22 stores each value
        // the bar reports on the way.
        fpsSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                fpsSizeText.setText(value + " sp");
                prefs.putInt(PrefKeys.FPS_TEXT_SIZE_KEY, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Only the colour is stored here; FPS colour changes, like ping colour changes, do not
        // bump the change counter.
        fpsColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int progress, int value, int color) {
                prefs.putInt(PrefKeys.FPS_THEME_COLOR_KEY, color);
            }
        });
        // Ping settings use literal string keys rather than PrefKeys constants, so any other
        // reader must use exactly these strings.
        pingSwitch.setChecked(prefs.getBoolean("PING_STATUS", false));
        pingSizeBar.setProgress(prefs.getInt("CURRENT_PING_THEME_TEXT_SIZE", 14));
        pingSizeText.setText(prefs.getInt("CURRENT_PING_THEME_TEXT_SIZE", 14) + " sp");
        // A checked-change listener receives the new state as isChecked and, unlike the FPS and
        // crosshair click listeners, also fires when setChecked is called from code.
        pingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressLint("ResourceType")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getActivity())) {
                        if (isChecked) {
                            getActivity().startService(new Intent(getActivity(), PingService.class));
                            if (prefs.getBoolean("RATE_APP_KEY", true)) {
                                showRateDialog();
                            }
                        } else {
                            getActivity().stopService(new Intent(getActivity(), PingService.class));
                        }
                        // Saves the new state once, after either branch, and the return skips the
                        // pre-API-23 code below.
                        prefs.putBoolean("PING_STATUS", isChecked);
                        return;
                    }
                    // Without the permission the ping switch follows the same steps as the other
                    // two: open settings, store false, untick and show the custom toast.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), 1234);
                    prefs.putBoolean("PING_STATUS", false);
                    pingSwitch.setChecked(false);
                    View layout = getLayoutInflater().inflate(R.layout.toast_permission_custom, (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
                    Toast toast = new Toast(getActivity().getApplicationContext());
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                    return;
                }
                // Pre-API-23 path: start or stop the service, then store isChecked
                // unconditionally.
                if (isChecked) {
                    getActivity().startService(new Intent(getActivity(), PingService.class));
                    if (prefs.getBoolean("RATE_APP_KEY", true)) {
                        showRateDialog();
                    }
                } else {
                    getActivity().stopService(new Intent(getActivity(), PingService.class));
                }
                prefs.putBoolean("PING_STATUS", isChecked);
            }
        });
        pingColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int progress, int value, int color) {
                prefs.putInt(PrefKeys.PING_THEME_COLOR_KEY, color);
            }
        });
        // Same live-update behaviour as the FPS size bar, writing to the ping size key.
        pingSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                pingSizeText.setText(value + " sp");
                prefs.putInt("CURRENT_PING_THEME_TEXT_SIZE", value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Draws the stored style before the crosshair controls are restored, so the preview is
        // correct on first display.
        updateCrosshairPreview(prefs);
        // Crosshair controls, like the FPS and ping ones, are restored before their listeners are
        // attached.
        crosshairSwitch.setChecked(prefs.getBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, false));
        crosshairSizeBar.setProgress(prefs.getInt(PrefKeys.CROSSHAIR_IMG_SIZE_KEY, 50));
        crosshairSizeText.setText(prefs.getInt(PrefKeys.CROSSHAIR_IMG_SIZE_KEY, 50) + " X");
        // Mirrors the FPS switch logic exactly, using CrosshairService and CROSSHAIR_STATUS_KEY.
        crosshairSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(getActivity())) {
                        if (crosshairSwitch.isChecked()) {
                            getActivity().startService(new Intent(getActivity(), CrosshairService.class));
                            prefs.putBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, true);
                            if (prefs.getBoolean("RATE_APP_KEY", true)) {
                                showRateDialog();
                            }
                        } else {
                            getActivity().stopService(new Intent(getActivity(), CrosshairService.class));
                            prefs.putBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, false);
                        }
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), 1234);
                        prefs.putBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, false);
                        crosshairSwitch.setChecked(false);
                        View layout = getLayoutInflater().inflate(R.layout.toast_permission_custom, (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
                        Toast toast = new Toast(getActivity().getApplicationContext());
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    }
                } else if (crosshairSwitch.isChecked()) {
                    getActivity().startService(new Intent(getActivity(), CrosshairService.class));
                    prefs.putBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, true);
                    if (prefs.getBoolean("RATE_APP_KEY", true)) {
                        showRateDialog();
                    }
                } else {
                    getActivity().stopService(new Intent(getActivity(), CrosshairService.class));
                    prefs.putBoolean(PrefKeys.CROSSHAIR_STATUS_KEY, false);
                }
            }
        });
        crosshairColorBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int progress, int value, int color) {
                prefs.putInt(PrefKeys.CROSSHAIR_THEME_COLOR_KEY, color);
                // Crosshair colour changes count as a change; each colour callback adds one to the
                // counter.
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
            }
        });
        // Each reported progress value both bumps the counter and stores the size, so a drag that
        // reports 50, 51, 52 adds 3 to the counter.
        crosshairSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                crosshairSizeText.setText(value + "X");
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
                prefs.putInt(PrefKeys.CROSSHAIR_IMG_SIZE_KEY, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        crosshairThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCrosshairPicker();
                // Runs right after the dialog is shown, so opening the picker alone adds 1;
                // choosing a style adds another, e.g. a count of 5 becomes 7 after opening and
                // picking one.
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
            }
        });
        // The stored flag is applied before the listener below exists, so restoring it neither
        // rewrites the flag nor bumps the counter.
        fixOtherGameBox.setChecked(prefs.getBoolean(PrefKeys.FIX_OTHER_GAME_KEY, false));
        // Toggling the box stores the new flag and counts as a crosshair setting change.
        fixOtherGameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.putBoolean(PrefKeys.FIX_OTHER_GAME_KEY, isChecked);
                prefs.putInt(PrefKeys.CHANGE_COUNT_KEY, prefs.getInt(PrefKeys.CHANGE_COUNT_KEY, 0) + 1);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pause and destroy only delegate to the superclass: every setting is already saved as each
     * control changes, so nothing needs flushing here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the preview from stored preferences each time the fragment returns to the
        // foreground, picking up a style stored while it was not resumed.
        updateCrosshairPreview(new PreferenceStore(getContext()));
    }
}
