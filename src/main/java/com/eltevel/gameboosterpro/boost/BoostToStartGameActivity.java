/*
 * Cleans background processes in the same way as BoostActivity, then launches the game stored
 * under CURENT_GAME. onCreate shows that game's icon and title and starts the detective animation.
 * Each onResume checks usage access and runs a fresh LaunchGameTask. The task's onPostExecute
 * stops the animation and shows a done message. Only if the activity is still resumed and not
 * finishing does it then start the game's launch intent and close this screen. The searching and
 * active flags are shared by the timer, the lifecycle callbacks and the task, all read and written
 * on the UI thread.
 */
package com.eltevel.gameboosterpro.boost;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BoostToStartGameActivity extends AppCompatActivity {
    /**
     * Read from preferences in onCreate, falling back to "null_game" when nothing was stored;
     * onPostExecute launches it or shows app_boost_error if it has no launch intent.
     */
    String gamePackage;
    /**
     * Cleared in onPostExecute; after that the timer keeps ticking but no longer moves the
     * detective.
     */
    boolean searching = true;
    /**
     * False from onPause until the next onResume, and after onDestroy; onPostExecute launches the
     * game only while it is true.
     */
    boolean active = true;
    /**
     * Set when the usage access settings screen has been opened once, so a return without access
     * closes this screen instead of opening the settings again.
     */
    boolean usageAccessAsked = false;
    Timer scanTimer;
    /**
     * A new instance is made on every resume, since an AsyncTask can execute only once.
     */
    LaunchGameTask launchTask;
    TextView statusText;
    float detectiveStartX;
    float detectiveStartY;

    private void bindViews() {
        statusText = findViewById(R.id.cleaning_app);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean hasUsageAccess() {
        // An empty result over the span from time 0 to now is read as usage access not granted.
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        List<UsageStats> result = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, 0, System.currentTimeMillis());
        return !result.isEmpty();
    }

    /**
     * Matches the first certificate against the "android" package's first one; packages that are
     * missing or unsigned count as non-system.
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
        setContentView(R.layout.activity_boost_to_start_game_x);
        PreferenceStore store = new PreferenceStore(getApplicationContext());
        // The literal equals PrefKeys.SELECTED_PACKAGE.
        gamePackage = store.getString("CURENT_GAME", "null_game");
        ImageView boostingImage = findViewById(R.id.boosting_game_icon);
        TextView boostingTitle = findViewById(R.id.boosting_game_title);
        // If the package is missing, the layout's own icon and title stay and only the stack trace
        // is printed; for example, a label "Chess" gives the title "Chess Boosting".
        try {
            boostingImage.setImageDrawable(getPackageManager().getApplicationIcon(gamePackage));
            boostingTitle.setText(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(gamePackage, PackageManager.GET_META_DATA)).toString() + " Boosting");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        bindViews();
        final ImageView detectiveView = findViewById(R.id.detective);
        detectiveStartX = detectiveView.getX();
        detectiveStartY = detectiveView.getY();
        scanTimer = new Timer();
        // The first tick comes after 1 ms, then one every 1000 ms; each tick posts to the UI
        // thread and animates only while searching is true.
        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (searching) {
                            Random random = new Random();
                            int randomY = random.nextInt(100);
                            int randomX = random.nextInt(100);

                            TranslateAnimation translateAnimation = new TranslateAnimation(detectiveStartY, randomY, detectiveStartX, randomX);
                            translateAnimation.setDuration(1000);

                            detectiveView.startAnimation(translateAnimation);
                        }
                    }
                });
            }
        }, 1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // scanTimer is always set in onCreate, so it is non-null here.
        scanTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A task that finishes while the screen is paused shows its status but does not launch the
        // game.
        active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // A new task is created on every resume, so cleaning runs again each time the screen comes
        // back, including the return from usage access settings. Returning from there without
        // access closes the screen.
        launchTask = new LaunchGameTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            launchTask.execute();
        } else {
            try {
                // Without access, the first visit opens the settings screen; the resume after
                // returning checks again.
                if (!hasUsageAccess()) {
                    if (usageAccessAsked) {
                        finish();
                        return;
                    }
                    usageAccessAsked = true;
                    LayoutInflater inflater = getLayoutInflater();
                    // Inflated once and shared by each toast that the countdown shows every 3300
                    // ms over 10000 ms.
                    final View toastView = inflater.inflate(R.layout.toast_permission_custom, (ViewGroup) findViewById(R.id.toast_layout_root));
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
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                } else {
                    launchTask.execute();
                }
            } catch (Exception e) {
                // A failure is only printed, so no task runs and the game is not launched on this
                // resume.
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LaunchGameTask extends AsyncTask<Void, String, Void> {
        ActivityManager activityManager;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // At most 128 running tasks are examined; each task's base activity package is
                    // the one cleaned.
                    List<ActivityManager.RunningTaskInfo> procInfo = activityManager.getRunningTasks(128);
                    for (ActivityManager.RunningTaskInfo runningTaskInfo : procInfo) {
                        String tobeKilled = runningTaskInfo.baseActivity.getPackageName();
                        if (!isSystemPackage(tobeKilled)) {
                            publishProgress((String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(tobeKilled, PackageManager.GET_META_DATA)), tobeKilled);
                            this.activityManager.killBackgroundProcesses(tobeKilled);
                            // A 100 ms pause per cleaned package; for example, 10 packages delay
                            // the game launch by at least 1 s.
                            Thread.sleep(100);
                        }
                    }
                } else {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                    final Date date = new Date();
                    // Only the last 60000 ms of usage is asked for.
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, date.getTime() - 1000 * 60, date.getTime());
                    for (UsageStats usageStats : stats) {
                        String tobeKilled = usageStats.getPackageName();
                        if (!isSystemPackage(tobeKilled)) {
                            // A package uninstalled since it was used is skipped, and cleaning goes on.
                            try {
                                publishProgress(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(tobeKilled, PackageManager.GET_META_DATA)).toString(), tobeKilled);
                            } catch (PackageManager.NameNotFoundException e) {
                                continue;
                            }
                            activityManager.killBackgroundProcesses(tobeKilled);
                            Thread.sleep(100);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            statusText.setText(R.string.acc_was_sccess);
            searching = false;
            if (active) {
                if (!isFinishing()) {
                    if (gamePackage != null) {
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity; that case is reported and the screen
                        // closes.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(gamePackage);
                        if (intent == null) {
                            Toast.makeText(getApplicationContext(), R.string.app_boost_error, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // Finishing right after the launch removes this screen from the back
                        // stack.
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the label is shown; the package name in values[1] is ignored.
            statusText.setText(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        }
    }

}
