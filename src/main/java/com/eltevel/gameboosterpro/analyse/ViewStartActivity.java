/*
 * Prepares the launch of a chosen game: it shows the icon and name of the package saved under
 * SELECTED_PACKAGE and measures the device live until the play button starts the game. A
 * registered battery receiver writes temperature and level into preferences and views on each
 * broadcast. A Choreographer callback shows the frame rate while the screen is resumed. A one-time
 * NetworkPingTask pings ten times, showing each time live, then replaces the progress layout with
 * average latency, RAM use and free storage. onResume starts the task and the frame callback,
 * onPause removes the callback, and onDestroy cancels a running task and unregisters the receiver.
 */
package com.eltevel.gameboosterpro.analyse;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Choreographer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PrefKeys;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ping.PingClient;
import result.PingResult;

public class ViewStartActivity extends AppCompatActivity {

    ImageView gameIcon,cancelButton,gameIcon2;
    TextView gameTitleText;
    PreferenceStore prefs;

    BatteryReceiver batteryReceiver;


    NetworkPingTask networkPingTask;

    /**
     * pingStarted becomes true only when the ping task finishes, so later resumes skip execute.
     */
    private boolean pingStarted=false, paused=false;
    String fpsValue;



    //view

    LinearLayout viewMostLayout;
    ScrollView successLayout;
    ProgressBar progressBar;

    //live layout

    TextView liveText, batteryTempText, batteryLevelText, netLatencyText, fpsText,
            freeStorageText, ramUsageText;



    String packageName;

    androidx.appcompat.widget.AppCompatButton playButton;

    /**
     * Percentage of total memory in use, taken from ActivityManager.MemoryInfo. With 4,000,000,000
     * bytes total and 1,000,000,000 available, 3e9 / 4e9 * 100 gives 75.
     */
    public static int getRamUsagePercent(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        long totalMemory = memoryInfo.totalMem;
        long availableMemory = memoryInfo.availMem;

        // Storing the difference as a float keeps the ratio below fractional; with long division
        // it would truncate to 0 before scaling.
        float usedMemory = totalMemory - availableMemory;

        return (int) (usedMemory / totalMemory * 100.0F);

    }



    protected void showInfoDialog() {
        final Dialog dialog = new Dialog(this, R.style.TransparentDialog);
        dialog.setContentView(R.layout.info_dialog);
        dialog.setCancelable(true);
        TextView cancel = dialog.findViewById(R.id.dialog_discancel);
        cancel.setOnClickListener(view -> {
            dialog.cancel();

        });
        dialog.show();
    }

    void bindViews() {

        prefs = new PreferenceStore(getApplicationContext());
        gameIcon=findViewById(R.id.game_icon);
        gameIcon2=findViewById(R.id.game_icon2);
        gameTitleText=findViewById(R.id.game_title);
        playButton=findViewById(R.id.play_button);

        batteryLevelText= findViewById(R.id.bat_level);
        batteryTempText= findViewById(R.id.bat_temp);

        netLatencyText= findViewById(R.id.net_latency);

        fpsText= findViewById(R.id.fps);

        freeStorageText= findViewById(R.id.free_storage);
        ramUsageText= findViewById(R.id.ram_usage);

        liveText= findViewById(R.id.live);

        //layout

        viewMostLayout=findViewById(R.id.view_most);
        successLayout=findViewById(R.id.success_layout);

        //progressbar

        progressBar=findViewById(R.id.start_view_progressbar);

        //cancel
        cancelButton=findViewById(R.id.cancel_play);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, so the window is configured
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.activity_view_start);

        // bindViews also creates prefs, so it must run before packageName is read and before the
        // receiver, which writes to prefs, is registered.
        bindViews();



        batteryReceiver=new BatteryReceiver();

        // The battery broadcast is sticky, so registering delivers the last battery state at once
        // and the battery views fill without waiting for a change.
        registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Falls back to "no_package" when nothing was chosen. The icon lookup then throws
        // NameNotFoundException, which is caught, and the views keep their layout defaults.
        packageName=prefs.getString(PrefKeys.SELECTED_PACKAGE,"no_package");

        networkPingTask= new NetworkPingTask();

        try {

            Drawable icon = getPackageManager().getApplicationIcon(packageName);
            gameIcon.setImageDrawable(icon);

            gameIcon2.setImageDrawable(icon);


            CharSequence appName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));

            gameTitleText.setText(getString(R.string.ready)+" "+appName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        gameTitleText.setOnClickListener(view -> showInfoDialog());

        playButton.setOnClickListener(view -> {
            Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; then only an error toast appears and the screen stays open.
            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);//null pointer check in case package name was not found
                finish();
            } else{
                Toast.makeText(getApplicationContext(), R.string.app_boost_error,Toast.LENGTH_SHORT).show();
            }

        });



        cancelButton.setOnClickListener(view -> {
            finish();
        });



        // Shows the frame rate from the time between two frames
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (paused) {
                    return;
                }

                // The first frame, also after a resume, has no earlier timestamp, so nothing is
                // shown until the second frame.
                if (lastFrameTime != 0) {
                    // The difference from the previous frame is the frame interval in nanoseconds,
                    // and times 1e-6 gives milliseconds. An interval of 16,666,667 ns is about
                    // 16.67 ms, and 1000 / 16.67 is shown as "60fps".
                    double fps = (1000.0 / ((frameTimeNanos - lastFrameTime) * 1.0E-6));

                    fpsValue = String.format("%.0f", fps)+"fps";

                    fpsText.setText(fpsValue);
                }
                lastFrameTime = frameTimeNanos;
                // A Choreographer callback fires once, so it reposts itself to keep measuring
                // every frame until onPause removes it.
                Choreographer.getInstance().postFrameCallback(this);
            }
        };

    }
    private Choreographer.FrameCallback frameCallback;
    /**
     * Timestamp of the previous frame in nanoseconds; 0 means there is no earlier frame yet.
     */
    private long lastFrameTime;
    @Override
    protected void onDestroy() {

        if (networkPingTask.getStatus() == AsyncTask.Status.RUNNING) {
            networkPingTask.cancel(true);
        }

        super.onDestroy();
        // Pairs with the registerReceiver in onCreate, so the receiver stays registered for the
        // whole life of the activity.
        unregisterReceiver(batteryReceiver);

    }


    @Override
    protected void onPause() {
        super.onPause();
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        // Resetting to 0 keeps the first frame after a resume from counting the whole paused gap
        // as one frame.
        lastFrameTime = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!pingStarted) {

            try {
                networkPingTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // The callback is posted on every resume and removed on every pause, so only one callback
        // chain runs at a time.
        Choreographer.getInstance().postFrameCallback(frameCallback);

    }


    private class BatteryReceiver extends BroadcastReceiver{
        int temperature=0;
        int health=1;
        String temperatureText="clc";

        int batteryLevel=0;



        /**
         * BatteryManager reports temperature in tenths of a degree Celsius, so 352 becomes 35.2.
         */
        float getTemperatureCelsius() {
                return temperature / 10f;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // When the broadcast lacks an extra, the defaults of 0 apply, which shows 0.0° and 0%.
            temperature=intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0);

            health=intent.getIntExtra(BatteryManager.EXTRA_HEALTH,0);

            batteryLevel=intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);




            temperatureText=getTemperatureCelsius()+Character.toString('\u00B0');


            // Stored under their PrefKeys on every broadcast, overwriting the previous reading.
            prefs.putFloat(PrefKeys.BATTERY_TEMPERATURE,getTemperatureCelsius());
            prefs.putInt(PrefKeys.BATTERY_LEVEL,batteryLevel);

            batteryTempText.setText(temperatureText);
            // 45° and above is drawn in the highlight color and anything lower in black; for the
            // level, the highlight applies at 20 or less.
            if (getTemperatureCelsius()>=45) {
                batteryTempText.setTextColor(Color.parseColor("#D50000"));
            } else {
                batteryTempText.setTextColor(Color.parseColor("#000000"));
            }

            if (batteryLevel<=20) {
                batteryLevelText.setTextColor(Color.parseColor("#D50000"));
            } else {
                batteryLevelText.setTextColor(Color.parseColor("#000000"));

            }
            batteryLevelText.setText(batteryLevel+"%");




        }
    }

    private class NetworkPingTask extends AsyncTask<Void, String, Void> {

        /**
         * Times of successful pings in milliseconds; a failed host lookup adds nothing, so the
         * list can end empty.
         */
        List pingTimes;

        float totalPing = 0;

        /**
         * Records whether the latest successful ping took 30 ms or more. It is written on the
         * worker thread and read in onProgressUpdate to color the live text.
         */
        boolean slowPing=false;




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pingTimes = new ArrayList();

            viewMostLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @SuppressLint("DefaultLocale")
        protected Void doInBackground(Void... unused) {

            for (int i = 1; i <= 10; i++) {

                try {

                    PingResult pingResult = PingClient.forHost("google.com")
                            .setTimeout(1000)
                            .run();

                    totalPing += pingResult.getTime();

                    // The cast truncates, so 29.9 ms counts as under 30 and is not slow.
                    if ((int) pingResult.getTime() < 30) {
                        slowPing=false;
                    } else {
                        slowPing=true;
                    }


                    String timeString = String.format("%.0f", pingResult.getTime()) + "ms";


                    pingTimes.add(pingResult.getTime());



                    publishProgress(timeString);

                    // Only 50 ms passes between rounds, so the run's length comes mostly from the
                    // pings themselves.
                    Thread.sleep(50);


                } catch (UnknownHostException e) {
                    // A failed lookup publishes nothing, so the live text keeps the last time
                    // shown.
                    e.printStackTrace();

                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }


            return null;


        }




        public float average(List<Float> values) {
            float sum = 0.0F;
            for (Float value : values) {
                sum += value;
            }
            return sum / values.size();
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);


            viewMostLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Marks the run as done so later onResume calls skip execute, which would throw for a
            // task that has already run.
            pingStarted = true;


            //here we show final ram stats

            int ramUsageP =getRamUsagePercent(getApplicationContext());

            // Shown with the percent sign first, for example "%75"; 90 or more is highlighted.
            ramUsageText.setText("%"+ramUsageP);

            if (ramUsageP >= 90) {
                ramUsageText.setTextColor(Color.parseColor("#D50000"));
            } else {
                ramUsageText.setTextColor(Color.parseColor("#000000"));
            }

            //here we show final latency stats; with no successful ping it is shown as no connection
            if (pingTimes.isEmpty() || average(pingTimes)>=30) {
                netLatencyText.setTextColor(Color.parseColor("#D50000"));
            } else {
                netLatencyText.setTextColor(Color.parseColor("#000000"));
            }

            // Averaging an empty list computes 0/0, which is NaN, so the empty check comes before
            // average in both places.
            netLatencyText.setText(pingTimes.isEmpty() ? getString(R.string.no_connection) : String.format("%.0f",average(pingTimes))+"ms");
            //here we show final storage stats
            //grab free storage usage
            File path = Environment.getExternalStorageDirectory();
            // getFreeSpace counts the free bytes on that volume, and Formatter turns the count
            // into a locale-aware size string with units.
            long freeSpaceInBytes= path.getFreeSpace() ;
            //set the final value
            freeStorageText.setText( Formatter.formatFileSize(getApplicationContext(), freeSpaceInBytes));





        }



        protected void onProgressUpdate(String... variableTexts) {
            super.onProgressUpdate(variableTexts);

            // Colors the live value by the slowPing flag of the latest successful round: white
            // under 30 ms, the highlight color otherwise.
            if (slowPing) {
                liveText.setTextColor(Color.parseColor("#D50000"));
            } else {
                liveText.setTextColor(Color.parseColor("#ffffff"));
            }

            liveText.setText(variableTexts[0]);





        }


    }

}
