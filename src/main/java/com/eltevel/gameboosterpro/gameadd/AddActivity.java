/*
 * Lists the device's installed non-system apps and marks each one that the local database records
 * as a game. onCreate binds the views and creates a single LoadAppsTask, and onResume opens the
 * database helper before starting that task, because the background step queries through it. The
 * task reads every package/type row, scans the installed apps while reporting progress, and sorts
 * the result by label. Back on the UI thread, it hands the list to an AppListAdapter and swaps the
 * loading views for the list. onDestroy closes the helper and cancels a task that is still
 * running.
 */
package com.eltevel.gameboosterpro.gameadd;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.eltevel.gameboosterpro.R;

import com.eltevel.gameboosterpro.adapter.AppListAdapter;
import com.eltevel.gameboosterpro.model.AppInfo;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;
import com.eltevel.gameboosterpro.prefs.db.GameDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddActivity extends AppCompatActivity {

    LoadAppsTask loadTask;
    private GameDatabaseHelper gameDbHelper;
    /**
     * Projection for the query in loadInstalledApps; values are read back by column name, so the
     * order here does not matter.
     */
    private final String[] dbColumns = {"PACKAGE_NAME", "GAME_OR_APP"};

    MaterialToolbar toolbar;
    RecyclerView appRecyclerView;
    NestedScrollView scrollView;
    PreferenceStore prefs;
    FloatingActionButton doneButton;
    TextView loadCountText;
    TextView loadingHintText;
    TextView loadingText;

    private void bindViews() {
        this.doneButton = findViewById(R.id.add_game_done_button);
        this.appRecyclerView = findViewById(R.id.add_game_recyclerview);
        this.loadingText = findViewById(R.id.textview_load_game_add);
        this.scrollView = findViewById(R.id.add_game_nscroll);
        this.prefs = new PreferenceStore(getApplicationContext());
        this.loadCountText = findViewById(R.id.textview_load_game_count);
        this.loadingHintText = findViewById(R.id.textview_load_game_add);
        this.toolbar = findViewById(R.id.topAppBar);

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_game_add);
        bindViews();
        // The task is created once for each activity instance and started in onResume.
        loadTask = new LoadAppsTask();
        appRecyclerView.setNestedScrollingEnabled(false);
        appRecyclerView.setDrawingCacheEnabled(true);

        doneButton.setOnClickListener(view -> AddActivity.this.finish());

        doneButton.setImageTintList(ColorStateList.valueOf(Color.RED));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is created only in onResume, so it is still null if the activity is destroyed
        // before its first resume.
        if (this.gameDbHelper != null) {
            this.gameDbHelper.close();
        }
        // cancel(true) makes isCancelled() true, so the scan loop returns early. AsyncTask then
        // calls onCancelled instead of onPostExecute, so showResults does not touch views after
        // destroy.
        if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened on the first resume and closed in onDestroy.
        if (this.gameDbHelper == null)
            this.gameDbHelper = new GameDatabaseHelper(getApplicationContext());
        // An AsyncTask instance can be executed only once. On any later resume of the same
        // activity, execute throws IllegalStateException, which is logged here, and the list is
        // not reloaded.
        try {
            this.loadTask.execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw AsyncTask: the typed helpers below are reached through the overrides at the end, which
     * cast the Object arguments.
     */
    private class LoadAppsTask extends AsyncTask {
        /**
         * Parallel lists filled in step from each row, so gameTypes at index n belongs to
         * gameNames at index n.
         */
        ArrayList gameNames;
        ArrayList gameTypes;
        List<AppInfo> appItems;
        SQLiteDatabase database;
        /**
         * Set in the background as the denominator for progress text, then reset in showResults.
         */
        int totalCount = 0;

        private LoadAppsTask() {
        }

        protected Void loadInstalledApps(Void... params) {
            int i = 0;
            database = gameDbHelper.getReadableDatabase();
            // No selection arguments, so every row of the table is loaded.
            Cursor cursor = database.query("game_or_app_table", dbColumns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                gameNames.add(cursor.getString(cursor.getColumnIndex("PACKAGE_NAME")));
                gameTypes.add(cursor.getString(cursor.getColumnIndex("GAME_OR_APP")));
            }
            cursor.close();
            PackageManager packageManager = AddActivity.this.getPackageManager();
            List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
            totalCount = installedApplications.size();
            for (ApplicationInfo applicationInfo : installedApplications) {
                i++;
                // Progress is published on every tenth app. With 95 apps the label shows 10/95 up
                // to 90/95, and the final count is never shown because showResults hides the
                // label.
                if (i % 10 == 0) {
                    publishProgress(new Integer[]{i});
                }
                if (isCancelled()) {
                    return null;
                }
                // skip system apps and this app itself
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    if (!applicationInfo.packageName.contains("com.eltevel.gamebooster")) {
                        AppInfo appItem = new AppInfo();
                        appItem.setName(packageManager.getApplicationLabel(applicationInfo).toString());
                        appItem.setPackageName(applicationInfo.packageName);
                        appItem.setIcon(applicationInfo.loadIcon(packageManager));
                        // True only when the package has a row whose type text contains "GAME".
                        // For example, a row of (pkg, "GAME") gives true, (pkg, "APP") gives
                        // false, and no row gives false. With duplicate rows, indexOf picks the
                        // first.
                        appItem.setGame((gameNames.contains(applicationInfo.packageName) && ((String) gameTypes.get(gameNames.indexOf(applicationInfo.packageName))).contains("GAME")) );
                        appItems.add(appItem);
                    }
                }
            }
            // The case-insensitive sort by label runs here, off the UI thread, so the adapter
            // receives an ordered list.
            Collections.sort(appItems, (appItem1, appItem2) -> appItem1.getName().compareToIgnoreCase(appItem2.getName()));
            return null;
        }

        /**
         * Runs on the UI thread.
         */
        protected void showResults(Void result) {
            super.onPostExecute(result);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AddActivity.this.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            appRecyclerView.setLayoutManager(linearLayoutManager);
            AppListAdapter appListAdapter = new AppListAdapter(appItems, AddActivity.this.getApplicationContext());
            appRecyclerView.setAdapter(appListAdapter);
            appRecyclerView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            totalCount = 0;
            loadCountText.setVisibility(View.GONE);
            loadingHintText.setVisibility(View.GONE);
        }

        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            // Shows, for example, "40/120" when 40 of 120 apps have been scanned.
            loadCountText.setText(values[0] + "/" + totalCount);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the Void[] passed to execute in onResume, so the cast holds.
            return loadInstalledApps((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lists are created fresh on the UI thread before doInBackground starts filling
            // them.
            this.appItems = new ArrayList();
            loadingText.setVisibility(View.VISIBLE);
            loadCountText.setVisibility(View.VISIBLE);
            loadingHintText.setVisibility(View.VISIBLE);
            appRecyclerView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            this.gameNames = new ArrayList();
            this.gameTypes = new ArrayList();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress is given an Integer[], so this cast holds.
            updateProgress((Integer[]) values);
        }
    }
}
