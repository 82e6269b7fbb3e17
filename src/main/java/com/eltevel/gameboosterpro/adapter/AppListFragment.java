/*
 * Shows the device's RAM use and a grid of installed apps, filtered down to games when the
 * "GAME_RADAR" preference is true. onResume starts a repeating RAM readout, opens the
 * game_or_app_table database and launches AppScanTask. The task's onPreExecute loads stored
 * package categories and builds the genre and excluded-package lists, doInBackground classifies
 * each installed app, and onPostExecute shows the grid or the empty layout. The database field is
 * opened by onResume or the show-all button and closed by onPause, onDestroy and the task's
 * onPostExecute or onCancelled, so each scan needs it freshly opened first.
 */
package com.eltevel.gameboosterpro.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.boost.BoostActivity;
import com.eltevel.gameboosterpro.memory.MemoryInfo;
import com.eltevel.gameboosterpro.memory.RamInfo;
import com.eltevel.gameboosterpro.model.AppInfo;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;
import com.eltevel.gameboosterpro.prefs.db.GameDatabaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AppListFragment extends Fragment {
    /**
     * Helper for game_or_app_table; AppScanTask.onPreExecute reads through it and doInBackground
     * writes new classifications through it, so it must be non-null before a scan starts.
     */
    private GameDatabaseHelper database;
    RecyclerView appList;
    Button showAllButton;
    ArrayList<String> gameGenres;
    /**
     * Filled in AppScanTask.onPreExecute; packages listed here are never shown while GAME_RADAR is
     * on.
     */
    private ArrayList<String> whitelist;
    LinearLayout emptyLayout;
    Button playStoreButton;
    CircleProgressbar ramProgress;
    TextView usedRamText, ramPercentText, scanProgressText;
    LottieAnimationView scanAnimation;
    LinearLayout progressLayout;
    protected LottieAnimationView sadAnimation;
    Timer refreshTimer;
    ArrayList<String> packageNames;
    /**
     * Columns read from game_or_app_table: the package name and its stored category string.
     */
    private String[] columns = {"PACKAGE_NAME", "GAME_OR_APP"};
    /**
     * Set when onPostExecute fails to hide the scan progress; the RAM timer then hides it on its
     * next tick.
     */
    boolean hideProgressPending = false;

    /**
     * Scales by powers of 1024 and picks the largest unit whose value is strictly above 1, for
     * example 1536 gives KB 1.5 and returns "1.50KB", while exactly 1024 gives KB 1.0, fails the
     * test and returns "1024.00Bytes".
     */
    public static String formatSize(long size) {
        double KB, MB, GB, TB;
        KB = (double) size / 1024;
        MB = KB / 1024;
        GB = MB / 1024;
        TB = GB / 1024;


        DecimalFormat dec = new DecimalFormat("0.00");

        if (TB > 1) {

            return dec.format(TB).concat("T");

        } else if (GB > 1) {

            return dec.format(GB).concat("G");

        } else if (MB > 1) {

            return dec.format(MB).concat("M");

        } else if (KB > 1) {

            return dec.format(KB).concat("KB");

        } else {
            return dec.format(size).concat("Bytes");

        }

    }

    // Reads the genre shown on the app's Play Store page
    private String fetchGenre(String url) {
        Document doc;
        try {
            // The later maxBodySize(0) replaces the earlier value, and jsoup treats 0 as no body
            // size limit.
            doc = Jsoup.connect(url).maxBodySize(1).userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0")
                    .referrer("http://play.google.com").maxBodySize(0).method(Connection.Method.GET).get();
            // text() joins the text of every matched genre link with spaces; the caller compares
            // the whole string against gameGenres entries, so it must equal one entry exactly to
            // count as a game.
            Elements genres = doc.select("a[itemprop=genre]");
            return genres.text();
        } catch (HttpStatusException e) {
            // The store answered without a page (such as 404 for an app it does not list), so
            // the caller stores the app as "APP".
            return "";
        } catch (Exception e) {
            // Any other failure yields "error", which is not in gameGenres, so the caller leaves
            // the app out of this scan without storing it, and a later scan fetches it again.
            return "error";
        }
    }

    /**
     * Starts a new Timer each call because a cancelled Timer cannot be rescheduled; onPause
     * cancels it.
     */
    private void startRamTimer() {
        refreshTimer = new Timer();
        // First tick after 300 ms, then every 1500 ms.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Timer ticks run on a background thread, so the view updates are posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Used RAM is the total divided by 1048576 minus the available value, and
                        // ram_percent is the total divided by 100, so used / ram_percent is the
                        // percentage, for example total 4096 and available 1024 gives used 3072,
                        // ram_percent 40 and 3072 / 40 = 76.
                        int used_ram = (int) (MemoryInfo.getTotalMemory(getActivity()) / 1048576 - MemoryInfo.getAvailableMemoryMb(getActivity()));
                        int ram_percent = (int) (MemoryInfo.getTotalMemory(getActivity()) / 1048576 / 100);
                        // A total under 100 would make ram_percent 0 and the division below throw,
                        // so it is raised to 1.
                        if (ram_percent == 0)
                            ram_percent = 1;
                        ramProgress.setProgressWithAnimation(used_ram / ram_percent);
                        ramPercentText.setText(used_ram / ram_percent + "");


                        // Second readout for the text label, formatted with formatSize, for
                        // example "2.10G / 3.70G".
                        long u_ram = RamInfo.getTotalRam(getActivity()) - RamInfo.getAvailableRam(getActivity());
                        long t_ram = RamInfo.getTotalRam(getActivity());
                        usedRamText.setText(formatSize(u_ram) + " / " + formatSize(t_ram));

                        // Retries the hide that failed in onPostExecute; the flag is never reset,
                        // so every later tick hides it again.
                        if (hideProgressPending) {
                            scanAnimation.cancelAnimation();
                            progressLayout.setVisibility(View.GONE);
                        }


                    }
                });
            }
        }, 300, 1500);
    }

    /**
     * Returns false when there is no active network or when reading it throws, for example when
     * getActivity() is null after the fragment detaches.
     */
    public boolean hasNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception e) {
            Log.e("isInternetAvailable:", e.toString());
            return false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app, container, false);
        // Captured by the show-all listener below.
        final PreferenceStore prefs = new PreferenceStore(getActivity());
        scanProgressText = view.findViewById(R.id.scan_progres_now);
        appList = view.findViewById(R.id.appRecyclerView);
        appList.setNestedScrollingEnabled(false);
        scanAnimation = view.findViewById(R.id.lottie_exculator);
        progressLayout = view.findViewById(R.id.ly_progress);
        ramProgress = view.findViewById(R.id.progress_circular_ram);
        usedRamText = view.findViewById(R.id.net_ram);
        ramPercentText = view.findViewById(R.id.ram_percent);
        Button boostButton = view.findViewById(R.id.boost_button);
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), BoostActivity.class));
            }
        });
        emptyLayout = view.findViewById(R.id.game_empty_layout);
        playStoreButton = view.findViewById(R.id.play_store_open);
        showAllButton = view.findViewById(R.id.show_all_app);
        playStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent storeIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.android.vending");
                // Null when the store app is missing or disabled; the tap then does nothing.
                if (storeIntent != null)
                    startActivity(storeIntent);

            }
        });
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning GAME_RADAR off makes the scan list every non-system app without
                // classification.
                prefs.putBoolean("GAME_RADAR", false);
                emptyLayout.setVisibility(View.GONE);
                // Reopened here because onPause or the previous scan's onPostExecute may have
                // closed it, and onPreExecute reads through it.
                database = new GameDatabaseHelper(getContext());
                packageNames = new ArrayList<>();
                final SQLiteDatabase db = database.getReadableDatabase();
                Cursor cursor = db.query("game_or_app_table", columns, null, null, null, null, null);

                while (cursor.moveToNext()) {
                    String packageName = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
                    packageNames.add(packageName);
                }
                cursor.close();
                scanAnimation.playAnimation();
                progressLayout.setVisibility(View.VISIBLE);
                new AppScanTask().execute();
            }
        });

        sadAnimation = view.findViewById(R.id.sad_lottie);
        sadAnimation.setRepeatCount(1);
        return view;

    }

    @Override
    public void onDestroy() {
        if (database != null)
            database.close();
        super.onDestroy();
        // refreshTimer is null until onResume has run; the catch absorbs the exception that
        // cancel() would then throw.
        try {
            refreshTimer.cancel();
        } catch (Exception e) {

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the RAM readout while the fragment is not visible; onResume creates a new timer.
        if (refreshTimer != null)
            refreshTimer.cancel();
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the RAM timer and runs a complete scan again.
        startRamTimer();
        emptyLayout.setVisibility(View.GONE);
        // Reopens the helper that onPause closed, since the scan's onPreExecute needs it.
        database = new GameDatabaseHelper(getContext());
        packageNames = new ArrayList<>();
        final SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("game_or_app_table", columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String packageName = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
            packageNames.add(packageName);
        }
        cursor.close();
        scanAnimation.playAnimation();
        progressLayout.setVisibility(View.VISIBLE);
        new AppScanTask().execute();
    }

    /**
     * Runs once per execute(): onPreExecute on the UI thread loads lookup data, doInBackground
     * builds apps, onPostExecute binds it to the grid.
     */
    private class AppScanTask extends AsyncTask<Void, Integer, Void> {
        List<AppInfo> apps = new ArrayList<>();
        PreferenceStore prefs;
        ArrayList<String> categories;
        ArrayList<String> knownPackages;
        /**
         * Counts every installed application, including skipped ones, so progress ends at the full
         * list size.
         */
        int scannedCount = 0;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                PackageManager pm = getActivity().getPackageManager();
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
                String url, genre;
                for (ApplicationInfo packageInfo : installedApplications) {
                    scannedCount++;
                    publishProgress(scannedCount, installedApplications.size());
                    AppInfo app = new AppInfo();
                    // This app's own packages and system apps are skipped, but the progress above
                    // has already counted them.
                    if (packageInfo.packageName.contains("com.eltevel.gamebooster") || (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        continue;
                    // With GAME_RADAR on, only apps judged to be games are listed; with it off,
                    // the last else lists all remaining apps.
                    if (prefs.getBoolean("GAME_RADAR", false)) {
                        if (whitelist.contains(packageInfo.packageName)) {
                            continue;
                        }

                        // Without a network no genre can be fetched, so the else branch lists
                        // every non-excluded app and stores nothing.
                        if (hasNetwork()) {
                            // Use the stored category if known, otherwise classify by Play Store genre
                            url = "https://play.google.com/store/apps/details?id=" + packageInfo.packageName;
                            // A stored category skips the Play Store request; otherwise fetchGenre
                            // is called and its result, assigned to genre inside the condition, is
                            // also what the final else tests.
                            if (knownPackages.contains(packageInfo.packageName)) {
                                // knownPackages and categories are parallel lists, so the
                                // package's index gives its category; indexOf returns the first
                                // row if a package appears twice.
                                if (categories.get(knownPackages.indexOf(packageInfo.packageName)).contains("GAME")) {
                                    app.setName(pm.getApplicationLabel(packageInfo).toString());
                                    app.setPackageName(packageInfo.packageName);
                                    app.setIcon(packageInfo.loadIcon(pm));
                                    apps.add(app);
                                }

                            } else if (gameGenres.contains(genre = fetchGenre(url))) {
                                // A game genre lists the app and stores it as "GAME" so later
                                // scans skip the request.
                                app.setName(pm.getApplicationLabel(packageInfo).toString());
                                app.setPackageName(packageInfo.packageName);
                                app.setIcon(packageInfo.loadIcon(pm));
                                apps.add(app);
                                if (!knownPackages.contains(packageInfo.packageName))
                                    database.insertRecord(packageInfo.packageName, "GAME");

                            } else {
                                // A non-game genre, including the empty string from an HTTP error,
                                // is stored as "APP"; "error" is not stored so the app is fetched
                                // again next scan.
                                if (!knownPackages.contains(packageInfo.packageName) && !genre.equals("error"))
                                    database.insertRecord(packageInfo.packageName, "APP");

                            }
                        } else {
                            app.setName(pm.getApplicationLabel(packageInfo).toString());
                            app.setPackageName(packageInfo.packageName);
                            app.setIcon(packageInfo.loadIcon(pm));
                            apps.add(app);


                        }

                    } else {
                        app.setName(pm.getApplicationLabel(packageInfo).toString());
                        app.setPackageName(packageInfo.packageName);
                        app.setIcon(packageInfo.loadIcon(pm));
                        apps.add(app);

                    }

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground; any apps gathered before an exception
            // are still shown.
            super.onPostExecute(result);
            //list all apps here
            if (apps.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                appList.setVisibility(View.VISIBLE);
                AppListAdapter appListAdapter = new AppListAdapter(apps, getActivity());
                // Four columns, scrolling vertically.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false);
                appList.setLayoutManager(gridLayoutManager);
                appList.setAdapter(appListAdapter);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                appList.setVisibility(View.GONE);
                sadAnimation.playAnimation();


            }

            // Hiding can throw if the fragment's views are gone; the flag hands the job to the RAM
            // timer.
            try {
                scanAnimation.cancelAnimation();
                progressLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                // Picked up by startRamTimer's tick.
                hideProgressPending = true;
            }
            if (database != null) {
                database.close();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the count so far and values[1] the total, for example "12 / 87".
            scanProgressText.setText(values[0] + " / " + values[1]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (database != null) {
                database.close();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; database must already be open here or
            // getReadableDatabase throws.
            super.onPreExecute();
            appList.setVisibility(View.GONE);
            if (emptyLayout != null)
                emptyLayout.setVisibility(View.GONE);

            prefs = new PreferenceStore(getActivity());
            knownPackages = new ArrayList<>();
            categories = new ArrayList<>();
            final SQLiteDatabase db = database.getReadableDatabase();
            // Matched exactly against the genre text returned by fetchGenre.
            gameGenres = new ArrayList<>();
            gameGenres.add("Action");
            gameGenres.add("Puzzle");
            gameGenres.add("Cards");
            gameGenres.add("Casual");
            gameGenres.add("Racing");
            gameGenres.add("Sports");
            gameGenres.add("Action");
            gameGenres.add("Adventure");
            gameGenres.add("Board");
            gameGenres.add("Casino");
            gameGenres.add("Educational");
            gameGenres.add("Music Games");
            gameGenres.add("Role Playing");
            gameGenres.add("Simulation");
            gameGenres.add("Strategy");
            gameGenres.add("Trivia");
            gameGenres.add("Word Games");
            // Packages never shown while GAME_RADAR is on, whatever their stored category or
            // genre.
            whitelist = new ArrayList<>();
            whitelist.add("com.facebook.katana");
            whitelist.add("com.facebook.lite");
            whitelist.add("com.facebook.mlite");
            whitelist.add("com.facebook.orca");
            whitelist.add("com.whatsapp");
            whitelist.add("com.instagram.android");
            whitelist.add("com.snapchat.android");
            whitelist.add("com.twitter.android");
            whitelist.add("com.twitter.android.lite");
            whitelist.add("com.skype.m2");
            whitelist.add("com.android.chrome");
            whitelist.add("org.mozilla.firefox");
            whitelist.add("com.opera.browser");
            whitelist.add("tv.twitch.android.app");
            whitelist.add("com.google.android.apps.translate");
            whitelist.add("com.google.android.youtube");
            whitelist.add("com.onegogo.explorer");
            whitelist.add("org.telegram.messenger");
            whitelist.add("com.microsoft.office.outlook");
            whitelist.add("com.zhiliaoapp.musically");
            whitelist.add("com.google.android.play.games");
            whitelist.add("com.abtnprojects.ambatana");
            whitelist.add("com.cmcm.lite");
            whitelist.add("com.venticake.retrica");
            whitelist.add("com.joeware.android.gpulumera");
            whitelist.add("com.spotify.music");
            whitelist.add("com.azarlive.android");
            whitelist.add("com.google.android.apps.youtube.mango");
            whitelist.add("homeworkout.homeworkouts.noequipment");
            // Each row adds one entry to both lists, keeping package and category at the same
            // index.
            Cursor cursor = db.query("game_or_app_table", columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(cursor.getColumnIndex("PACKAGE_NAME"));
                knownPackages.add(packageName);
                String category = cursor.getString(cursor.getColumnIndex("GAME_OR_APP"));
                categories.add(category);
            }
            cursor.close();
            // Clears the previous grid's views before the new scan's results are bound.
            appList.removeAllViewsInLayout();
        }
    }
}
