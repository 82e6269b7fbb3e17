/*
 * Runs a ten-round network latency check against google.com when the screen resumes, then shows
 * the results and asks the Play review API for a review. onResume starts the single PingTask. Its
 * background loop pings once per round, sends each round's label and time to the status and
 * current-ping views through publishProgress, and collects the times. onPostExecute swaps the
 * boosting layout for the success layout and fills in max, min and average when all ten rounds
 * succeeded, then requests the review flow. The reviewRequested flag, set only after a run
 * finishes, keeps later resumes from starting the task again, and onDestroy cancels it while it is
 * still running.
 */
package com.eltevel.gameboosterpro.analyse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ping.PingClient;
import result.PingResult;
import session.SessionManager;

public class AnalyseActivity extends AppCompatActivity {

    TextView statusText, infoIcon, currentPingText, averagePingText, maxPingText, minPingText,
            smartDnsButton;
    ScrollView boostSuccessLayout;
    /**
     * boostingLayout is visible while the pings run, and onPostExecute hides it when it shows
     * boostSuccessLayout.
     */
    LinearLayout boostingLayout;
    TextView shareButton;

    /**
     * An AsyncTask can run only once, so this one instance is created in onCreate and never
     * replaced.
     */
    PingTask pingTask;

    private PreferenceStore prefs;

    private ReviewManager reviewManager;
    /**
     * Set to true when a run finishes, so that returning from the review flow or another app does
     * not ping again.
     */
    private boolean reviewRequested = false;

    private void bindViews() {

        statusText= findViewById(R.id.cleaning_app);
        boostSuccessLayout= findViewById(R.id.boost_success_layout);
        infoIcon= findViewById(R.id.info_iview);

        currentPingText= findViewById(R.id.current_ping);
        averagePingText= findViewById(R.id.average_ping);
        maxPingText= findViewById(R.id.max_ping);
        minPingText= findViewById(R.id.min_ping);

        smartDnsButton= findViewById(R.id.smart_dns);

    }


    /**
     * A new dialog is built on each tap, and it closes either by the usual cancel gestures or by
     * its cancel view.
     */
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

    /**
     * Empties the shared SessionManager state before closing, unlike the ok button, which only
     * finishes.
     */
    void clearAndFinish() {
        SessionManager.getInstance().clear();

        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pingTask= new PingTask();

        setContentView(R.layout.activity_analyse);

        prefs = new PreferenceStore(getApplicationContext());

        boostingLayout = findViewById(R.id.ly_boosting_now);


        //initialize review manager
        reviewManager = ReviewManagerFactory.create(this);

        shareButton = findViewById(R.id.share_action_boost);
        shareButton.setOnClickListener(view -> {



            // The chooser offers every app that accepts a plain-text ACTION_SEND.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT,
                    "Game Booster Share"); // subject message
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text)); // content

            startActivity(Intent.createChooser(share,"Sharing Option"));
        });



        // This must run before the listeners below, which use infoIcon and smartDnsButton; before
        // it those fields are null.
        bindViews();

        infoIcon.setOnClickListener(view -> showInfoDialog());

        findViewById(R.id.ok_boost).setOnClickListener(view -> finish());

        smartDnsButton.setOnClickListener(view ->clearAndFinish());


    }

    @Override
    protected void onDestroy() {

        // Only a running task is cancelled. cancel(true) interrupts the worker thread, and after a
        // cancel the framework skips onPostExecute, so no results or review request appear.
        if (pingTask.getStatus() == AsyncTask.Status.RUNNING) {
            pingTask.cancel(true);
        }

        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!reviewRequested) {
            try {
                // execute throws IllegalStateException if this task has already started, for
                // example on a resume while the pings are still going, and the catch absorbs it.
                pingTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PingTask extends AsyncTask<Void, String, Void> {

        /**
         * Ping times in milliseconds, filled on the worker thread and read in onPostExecute after
         * the loop ends; only successful rounds add an entry.
         */
        List pingTimes;

        float totalPing = 0;




        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pingTimes = new ArrayList();

            statusText.setText(R.string.stng);
            currentPingText.setText("...");
        }

        @SuppressLint("DefaultLocale")
        protected Void doInBackground(Void... unused) {

            // Ten rounds. A round whose host lookup fails reports the failure with its round
            // number and adds no time, so the list can end shorter than ten.
            for (int i = 1; i <= 10; i++) {

                try {

                    PingResult pingResult = PingClient.forHost("google.com")
                            .setTimeout(1000)
                            .run();

                    totalPing += pingResult.getTime();

                    // For round 3 this gives "3 " followed by the pinged string, and a time of
                    // 23.6 is formatted as "24ms".
                    String attemptString = i +" "+ getString(R.string.pinged);
                    String timeString = String.format("%.0f", pingResult.getTime()) + "ms";


                    pingTimes.add(pingResult.getTime());



                    publishProgress(attemptString, timeString);

                    // A half-second pause keeps each value readable, so ten rounds take at least
                    // five seconds.
                    Thread.sleep(500);


                } catch (UnknownHostException e) {
                    e.printStackTrace();

                    publishProgress(getString(R.string.sww) + ": " + i + ".", "...");
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }


            return null;


        }



        /**
         * Linear scan that keeps the largest value seen; it is called only with a full list of ten
         * times.
         */
        float max(List<Float> values) {
            float max = Float.MIN_VALUE;
            for (Float value : values) {
                if (value > max) {
                    max = value;
                }
            }
            return max;
        }

        float min(List<Float> values) {
            float min = Float.MAX_VALUE;
            for (Float value : values) {
                if (value < min) {
                    min = value;
                }
            }
            return min;
        }

        public float average(List<Float> values) {
            float sum = 0.0F;
            for (Float value : values) {
                sum += value;
            }
            // With 20, 30 and 40 the sum 90 divided by 3 gives 30.
            return sum / values.size();
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);


            // The result arrives asynchronously, so views and the review flow are left alone once
            // the activity is closing.
            if (AnalyseActivity.this.isFinishing()) {
                // The activity is finishing or finished, so do not perform any operations
                return;
            }


            boostingLayout.setVisibility(View.GONE);
            boostSuccessLayout.setVisibility(View.VISIBLE);

            currentPingText.setText("...");


            // The three stats appear only when all ten rounds succeeded; otherwise those fields
            // keep their layout text.
            if (pingTimes.size()==10) {
                maxPingText.setText(String.format("%.0f",max(pingTimes)) + "ms");
                minPingText.setText(String.format("%.0f",min(pingTimes)) + "ms");
                averagePingText.setText(String.format("%.0f",average(pingTimes)) + "ms");
            }


            // The flag is set before the request so that a resume caused by the review dialog does
            // not try to run the task again.
            reviewRequested = true;
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(AnalyseActivity.this, reviewInfo);
                    flow.addOnCompleteListener(task1 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                    });
                }
            });

        }



        /**
         * Runs on the main thread with the two strings from publishProgress: index 0 goes to the
         * status text and index 1 to the current ping.
         */
        protected void onProgressUpdate(String... variableTexts) {
            super.onProgressUpdate(variableTexts);



            statusText.setText(variableTexts[0]);
            currentPingText.setText(variableTexts[1]);




        }


    }

}
