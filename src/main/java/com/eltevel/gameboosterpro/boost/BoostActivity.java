/*
 * Runs a one-time cleaning pass when the screen first becomes visible. On Lollipop and later,
 * onResume checks usage access and may send the user to the usage access settings screen;
 * otherwise it starts ProcessCleanupTask. The task walks running or recently used packages on a
 * background thread and skips those signed like the platform. For each remaining package it shows
 * the label in cleaningAppText and asks the system to kill that package's background processes.
 * When the task ends, the success layout and Lottie animation appear, scanDone blocks further
 * scans, and a rating dialog may be offered. Meanwhile a Timer moves the detective image once a
 * second.
 */
package com.eltevel.gameboosterpro.boost;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BoostActivity extends AppCompatActivity {
    TextView cleaningAppText;
    LinearLayout successLayout;
    /**
     * Created in onCreate and cancelled in onDestroy; it drives the detective animation for the
     * whole life of the screen.
     */
    Timer scanTimer;
    /**
     * Read once in onCreate and used as the start offsets of every detective animation.
     */
    float detectiveStartX;
    float detectiveStartY;
    /**
     * Becomes true only in onPostExecute, and only while the activity is not finishing; once it is
     * set, onResume skips scanning.
     */
    private boolean scanDone = false;
    /**
     * Set when the usage access settings screen has been opened once, so a return without access
     * closes this screen instead of opening the settings again.
     */
    private boolean usageAccessAsked = false;
    private PreferenceStore prefs;
    private LottieAnimationView lottieView;
    private CardView shareCard;

    private void bindViews() {
        cleaningAppText = findViewById(R.id.cleaning_app);
        successLayout = findViewById(R.id.boost_success_layout);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageAccess() {
        // Queries stats over the whole span from time 0 to now, and reads an empty list as usage
        // access not granted.
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        List<UsageStats> result = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, 0, System.currentTimeMillis());
        return !result.isEmpty();
    }

    /**
     * All three buttons set RATE_APP_KEY to false, and onPostExecute only offers this dialog
     * while that key is true (default true).
     */
    private void showRateDialog() {
        final Dialog dialog = new Dialog(BoostActivity.this);
        dialog.setContentView(R.layout.dialog_rate);
        // Back dismisses the dialog without writing RATE_APP_KEY, so the dialog can be offered
        // again after a later scan.
        dialog.setCancelable(true);

        // The dialog's context and the application context reach the same default preferences
        // file, so writes here are what onPostExecute later reads through prefs.
        final PreferenceStore store = new PreferenceStore(dialog.getContext());

        final Button rateButton = dialog.findViewById(R.id.rate_button);
        final Button feedbackBtn = dialog.findViewById(R.id.feedback_button);
        final Button notShowButton = dialog.findViewById(R.id.not_show_button);


        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.putBoolean("RATE_APP_KEY", false);
                final String appPackageName = getPackageName();
                // The market: URI opens the store app; if nothing handles it, the
                // ActivityNotFoundException branch opens the web page for the same package id.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.cancel();
            }
        });
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
                // message/rfc822 limits the choices to mail apps. The body carries LAUNCH_COUNT,
                // or 0 if it was never stored.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Game Booster 4.6r");
                String message = "Version 4.6r\n" +
                        "Build Type release\n" +
                        "Launch Time " + store.getInt("LAUNCH_COUNT", 0);
                i.putExtra(Intent.EXTRA_TEXT, message);
                try {
                    startActivity(Intent.createChooser(i, "Game Booster Feedback"));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(BoostActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        notShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * A package counts as system when its first signing certificate equals the first one of the
     * "android" package. A package that is not installed, or that reports no signatures, yields
     * false, so it is treated as non-system and gets cleaned.
     */
    public boolean isSystemPackage(String packageName) {
        boolean ret = false;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sInfo = getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (pInfo != null && pInfo.signatures != null) {
                ret = sInfo.signatures[0].equals(pInfo.signatures[0]); //[0] - First signature of given package
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boost);

        prefs = new PreferenceStore(getApplicationContext());

        lottieView = findViewById(R.id.lottie_done);
        shareCard = findViewById(R.id.share_action_boost);
        shareCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Game Booster Share");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));

                startActivity(Intent.createChooser(sendIntent, "Sharing Option"));
            }
        });
        bindViews();
        final ImageView detectiveView = findViewById(R.id.detective);
        detectiveStartX = detectiveView.getX();
        detectiveStartY = detectiveView.getY();
        ImageView mOk = findViewById(R.id.ok_boost);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanTimer = new Timer();
        // TimerTask runs on the Timer's own thread, so each tick posts to the UI thread before it
        // touches the view. The first tick comes after 10 ms, then one every 1000 ms.
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Random random = new Random();
                        // nextInt(100) excludes 100, so each target offset falls in 0..99; for
                        // example, 42 moves the image toward 42.
                        int randomY = random.nextInt(100);
                        int randomX = random.nextInt(100);

                        TranslateAnimation translateAnimation = new TranslateAnimation(detectiveStartY, randomY, detectiveStartX, randomX);
                        // 1000 ms matches the timer period, so a new animation starts about as the
                        // previous one completes.
                        translateAnimation.setDuration(1000);

                        detectiveView.startAnimation(translateAnimation);
                    }
                });
            }
        }, 10, 1000);

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks; otherwise the Timer thread would keep posting animations to
        // a destroyed activity.
        if (scanTimer != null)
            scanTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // scanDone is only set after a finished scan. Every resume before that rescans, including
        // the return from the usage access settings screen. Returning from there without access
        // closes the screen.
        if (!scanDone) {
            // Before Lollipop no usage access is needed, because the task reads running tasks
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new ProcessCleanupTask().execute();
            } else {
                try {
                    if (!hasUsageAccess()) {
                        if (usageAccessAsked) {
                            finish();
                            return;
                        }
                        usageAccessAsked = true;
                        LayoutInflater inflater = getLayoutInflater();
                        // Inflated once and reused by every toast the countdown shows.
                        final View toastView = inflater.inflate(R.layout.toast_permission_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
                        // Shows the hint at each 3300 ms tick over 10000 ms while the settings
                        // screen opened below is in front.
                        new CountDownTimer(10000, 3300) {
                            public void onTick(long millisUntilFinished) {
                                Toast toast = new Toast(getApplicationContext());
                                toast.setGravity(Gravity.BOTTOM, 0, 0);
                                toast.setDuration(Toast.LENGTH_LONG);
                                toast.setView(toastView);
                                toast.show();

                            }

                            public void onFinish() {
                            }
                        }.start();
                        // Opening settings pauses this activity; the next onResume checks access
                        // again.
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    } else {
                        new ProcessCleanupTask().execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * As an inner class, the task reaches the activity's views, prefs and scanDone directly; the
     * lint warning about it holding the activity is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProcessCleanupTask extends AsyncTask<Void, String, Void> {
        /**
         * Set on the UI thread in onPreExecute before doInBackground runs; both branches kill
         * processes through it.
         */
        ActivityManager activityManager;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // At most 128 tasks are returned; the package of each task's base activity is
                    // the one cleaned.
                    List<ActivityManager.RunningTaskInfo> procInfo = activityManager.getRunningTasks(128);
                    for (ActivityManager.RunningTaskInfo runningTaskInfo : procInfo) {
                        String tobeKilled = runningTaskInfo.baseActivity.getPackageName();
                        if (!isSystemPackage(tobeKilled)) {
                            // Publishes the label and the package name; onProgressUpdate shows
                            // only the label.
                            publishProgress((String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(tobeKilled, PackageManager.GET_META_DATA)), tobeKilled);
                            this.activityManager.killBackgroundProcesses(tobeKilled);
                            // A 90 ms pause after each kill means 20 cleaned packages take at
                            // least 1.8 s.
                            Thread.sleep(90);
                        }
                    }
                } else {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                    final Date date = new Date();
                    // The window is the last 60000 ms (1000 * 60), ending now.
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, date.getTime() - 1000 * 60, date.getTime());
                    for (UsageStats usageStats : stats) {
                        String tobeKilled = usageStats.getPackageName();
                        if (!isSystemPackage(tobeKilled)) {
                            // A package uninstalled since it was used is skipped, and the scan goes on.
                            try {
                                publishProgress(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(tobeKilled, PackageManager.GET_META_DATA)).toString(), tobeKilled);
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }
                            activityManager.killBackgroundProcesses(tobeKilled);
                            Thread.sleep(90);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The success view and animation appear even while the activity is finishing; only
            // scanDone and the dialog are guarded.
            successLayout.setVisibility(View.VISIBLE);
            lottieView.playAnimation();
            if (!isFinishing()) {
                scanDone = true;
                if (prefs.getBoolean("RATE_APP_KEY", true)) {
                    showRateDialog();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // values[0] is the label; the package name in values[1] is not shown.
            cleaningAppText.setText(values[0]);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        }


    }
}
