/*
 * Pings each DNS server listed in the dns_servers.json asset and then routes the device through
 * the fastest one using a VPN-based DnsChanger. Tapping the switch on starts a DnsPingTask. Its
 * onPreExecute loads four parallel lists, doInBackground fills pingTimes, and onPostExecute picks
 * the lowest time, shows it, saves it in PreferenceStore and calls startVpn. startVpn either asks
 * for VPN consent or goes straight to onActivityResult, which connects dnsChanger to
 * bestDnsServer(). onCreate must run first, because it injects the gson and dnsChanger that the
 * later steps use.
 */
package com.eltevel.gameboosterpro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.eltevel.gameboosterpro.App;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.ping.model.DnsServer;
import com.eltevel.gameboosterpro.ping.model.DNSModelJSON;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChangeCallback;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChangeListener;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChanger;
import com.eltevel.gameboosterpro.ping.dnschanger.DnsChangerFactory;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ping.PingClient;

public class PingFragment extends Fragment implements DnsChangeListener, DialogInterface.OnClickListener {

    /**
     * Request code sent with the VPN consent intent; onActivityResult acts on resultCode alone and
     * never compares this value.
     */
    private static final int VPN_REQUEST_CODE = 21;
    Gson gson;
    DnsChanger dnsChanger;
    ProgressBar progressBar;
    CardView cardAntiPing;
    CardView cardScanning;
    TextView connectedDns;
    TextView currentPing;
    SwitchCompat antiPingSwitch;
    /**
     * Holds the last scan started from the switch and stays null until the first scan; in that
     * case cancel() in the stop button and in onDestroy throws, and the exception is caught.
     */
    PingFragment.DnsPingTask pingTask;
    private CardView pingTipCard;
    private LottieAnimationView dnsAnimation;
    private List<DnsServer> dnsServers;
    /**
     * These are parallel lists: index i in dnsNames, dnsAddresses, dnsExtras and pingTimes always
     * refers to the same server, in the order of the JSON file.
     */
    ArrayList<String> dnsNames = new ArrayList<>();
    ArrayList<String> dnsAddresses = new ArrayList<>();
    ArrayList<String> dnsExtras = new ArrayList<>();
    ArrayList<Integer> pingTimes = new ArrayList<>();

    TextView taskName;
    TextView taskPing;
    Button stopButton;

    @Override
    public void onServerSelected(DnsServer server) {

    }

    @Override
    public void onDnsChanged(int state) {
    }

    /**
     * The pings run on a worker thread and every other callback runs on the UI thread; once
     * cancelled, AsyncTask calls onCancelled instead of onPostExecute.
     */
    public class DnsPingTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Pings the first 17 servers, so the asset must list at least 17 or
            // dnsAddresses.get(i) throws. Losing the network cancels the scan, which ends in
            // onCancelled.
            for (int i = 0; i < 17 && !isCancelled(); ++i) {
                if (!isNetworkAvailable()) {
                    cancel(true);
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A host that cannot be resolved keeps this 1000 ms value, so it ranks behind any
                // server that answered faster.
                int pingMs = 1000;
                try {
                    PingClient pingClient = PingClient.forHost(dnsAddresses.get(i));
                    pingClient.setTimeout(1000);
                    float time = pingClient.run().getTime();
                    // Results below 1 ms are reported as 206 ms
                    pingMs = (int) time < 1 ? 206 : (int) time;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                // pingTimes was emptied in onPreExecute and gains one entry per pass, so
                // pingTimes.get(i) below reads this pass's value.
                pingTimes.add(pingMs);
                publishProgress(dnsNames.get(i), "" + pingTimes.get(i));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reloads the lists on the UI thread before doInBackground reads them, which also
            // clears the previous scan's pingTimes.
            loadDnsServers();
            cardAntiPing.setVisibility(View.GONE);
            cardScanning.setVisibility(View.VISIBLE);
            dnsAnimation.playAnimation();
            progressBar.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            taskPing.setText(values[1]+"ms");
            taskName.setText(values[0]);
            // Each update adds 5 while the bar is under 95, so after 17 updates it stands at 85;
            // 100 is set only once it has reached 95.
            if (progressBar.getProgress() < 95) {
                progressBar.setProgress(progressBar.getProgress() + 5);
            } else {
                progressBar.setProgress(100);
            }

        }

        @Override
        protected void onCancelled(Void aVoid) {
            // Any exception while resetting the UI is caught and dropped. The switch returns to
            // off and the scanning card is swapped back for the anti-ping card.
            try {
                if (!isNetworkAvailable()) {
                    Toast.makeText(getContext(), "Disconnected", Toast.LENGTH_SHORT).show();
                }
                antiPingSwitch.setChecked(false);
                cardAntiPing.setVisibility(View.VISIBLE);
                cardScanning.setVisibility(View.GONE);
                dnsAnimation.cancelAnimation();
            } catch (Exception e) {

            }
            super.onCancelled(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            taskPing.setText("");
            taskName.setText("");
            // indexOf returns the first index holding the minimum, so on a tie the server earlier
            // in the file wins; e.g. times [40, 25, 25] pick index 1. Collections.min throws on an
            // empty list.
            int minPing = Collections.min(pingTimes);
            taskName.setText(""+dnsNames.get(pingTimes.indexOf(minPing)));
            // Runs before the labels and preferences below are set; when VPN consent is already
            // held, it connects synchronously through onActivityResult.
            startVpn();
            String serverName = dnsNames.get(pingTimes.indexOf(Collections.min(pingTimes)));
            currentPing.setText(Collections.min(pingTimes) + "ms");
            connectedDns.setText(serverName);
            antiPingSwitch.setChecked(true);
            cardAntiPing.setVisibility(View.VISIBLE);
            cardScanning.setVisibility(View.GONE);
            dnsAnimation.cancelAnimation();
            // onResume reads CURRENT_DNS and CURRENT_PING back to refill the labels while
            // dnsChanger stays enabled.
            PreferenceStore preferenceStore = new PreferenceStore(getContext());
            preferenceStore.putString("CURRENT_DNS", dnsNames.get(pingTimes.indexOf(Collections.min(pingTimes))));
            preferenceStore.putString("CURRENT_PING", Collections.min(pingTimes) + "ms");
            // The rate dialog appears after every finished scan until one of its buttons sets
            // RATE_APP_KEY to false.
            if (preferenceStore.getBoolean("RATE_APP_KEY", true)) {
                showRateDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The component gets the app-wide ping component and a callback that wraps this fragment
        // as its DnsChangeListener.
        DnsChangerFactory.DnsChangerBuilder builder = DnsChangerFactory.builder();
        builder.withPingComponent(App.getPingComponent());
        builder.withCallback(new DnsChangeCallback(this));
        // The built object injects gson and dnsChanger into this fragment (through
        // PingFragment_MembersInjector). It is not kept.
        builder.build().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_ping_lower, container, false);

        currentPing = view.findViewById(R.id.currnet_ping);
        connectedDns = view.findViewById(R.id.connected_dns);
        antiPingSwitch = view.findViewById(R.id.switch_anti_ping);
        cardAntiPing = view.findViewById(R.id.antipingcard);
        cardScanning = view.findViewById(R.id.scantoconnect);
        progressBar = view.findViewById(R.id.progress);
        taskName = view.findViewById(R.id.dns_task_name);
        taskPing = view.findViewById(R.id.dns_task_ping);
        stopButton = view.findViewById(R.id.stop_button);
        dnsAnimation = view.findViewById(R.id.lottie_dns);
        pingTipCard = view.findViewById(R.id.ping_tip);
        // A click drives the logic rather than a checked change, so setChecked calls made
        // elsewhere neither start nor stop anything.
        antiPingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (antiPingSwitch.isChecked()) {
                    if (dnsChanger.isEnabled()) {
                        antiPingSwitch.setChecked(true);
                    } else {
                        // The switch is held off during the scan; onPostExecute turns it on and
                        // onCancelled keeps it off. Without a network no scan starts and the
                        // switch stays off.
                        antiPingSwitch.setChecked(false);
                        if (isNetworkAvailable()) {
                            pingTask = new DnsPingTask();
                            pingTask.execute();
                        }
                    }
                } else {
                    // Turning the switch off disconnects only an enabled changer, but the labels
                    // are reset either way.
                    if (dnsChanger.isEnabled()) {
                        dnsChanger.disconnect();
                    }
                    currentPing.setText("N/A");
                    connectedDns.setText("N/A");
                }
            }
        });
        antiPingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    pingTask.cancel(true);
                }catch (Exception e){
                }
            }
        });

        return view;
    }

    /**
     * Needs an attached activity and the injected gson. If an IOException occurs, the lists stay
     * empty after the clear.
     */
    private void loadDnsServers() {
        dnsServers = null;
        dnsNames.clear();
        dnsAddresses.clear();
        dnsExtras.clear();
        pingTimes.clear();
        try {
            InputStream is = getActivity().getAssets().open("dns_servers.json");
            // available() is taken as the full length of the asset, and a single read() call fills
            // the buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            DNSModelJSON jsonLoader = gson.fromJson(json, DNSModelJSON.class);
            dnsServers = jsonLoader.getModelList();
            for (DnsServer server : dnsServers) {
                dnsNames.add(server.getName());
                dnsAddresses.add(server.getAddress());
                dnsExtras.add(server.getExtra());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same first-minimum index as onPostExecute, so the connected address and extra
     * belong to the server whose name is shown; the name itself is not set.
     */
    private DnsServer bestDnsServer() {
        DnsServer server = new DnsServer();
        String serverAddress = dnsAddresses.get(pingTimes.indexOf(Collections.min(pingTimes)));
        String extra = dnsExtras.get(pingTimes.indexOf(Collections.min(pingTimes)));
        server.setAddress(serverAddress);
        server.setExtra(extra);
        return server;
    }

    private void showRateDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(true);
        final PreferenceStore prefs = new PreferenceStore(dialog.getContext());
        Button rateButton = dialog.findViewById(R.id.rate_button);
        Button feedbackButton = dialog.findViewById(R.id.feedback_button);
        Button notShowButton = dialog.findViewById(R.id.not_show_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("RATE_APP_KEY", false);
                final String appPackageName = getContext().getPackageName();
                // The store URI is tried first; if no app handles it, the same page opens as a web
                // URL.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.cancel();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Game Booster 4.6r");
                // The body includes LAUNCH_COUNT from preferences, or 0 when it is unset.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Version 4.6r\nBuild Type release\nLaunch Time " + prefs.getInt("LAUNCH_COUNT", 0));
                try {
                    startActivity(Intent.createChooser(emailIntent, "Game Booster Feedback"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        notShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the other two buttons, sets RATE_APP_KEY to false, so the dialog does not
                // come back after the next scan.
                prefs.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Called from doInBackground on a worker thread as well as from the UI. Any failure, such as a
     * null activity, logs the error, shows a toast and returns false.
     */
    public boolean isNetworkAvailable() {
        boolean isInternetAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isInternetAvailable = networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            Log.e("isInternetAvailable:", e.toString());
            Toast.makeText(getContext(), getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
        return isInternetAvailable;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the switch is set from the changer's actual state.
        antiPingSwitch.setChecked(dnsChanger.isEnabled());
        if (dnsChanger.isEnabled()) {
            PreferenceStore preferenceStore = new PreferenceStore(getActivity());
            antiPingSwitch.setChecked(true);
            currentPing.setText(preferenceStore.getString("CURRENT_PING", "N/A"));
            connectedDns.setText(preferenceStore.getString("CURRENT_DNS", "N/A"));
        }
        // The tip card is shown unless TIPS was stored as false.
        boolean showTips = new PreferenceStore(getActivity()).getBoolean("TIPS", true);
        if (showTips) {
            pingTipCard.setVisibility(View.VISIBLE);
        } else {
            pingTipCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops a running scan when the fragment is destroyed; if no scan was started,
            // pingTask is null and the exception is caught.
            pingTask.cancel(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code is handled the same way. RESULT_OK connects to the lowest-ping server
        // from the finished scan.
        if (resultCode == Activity.RESULT_OK) {
            dnsChanger.connect(bestDnsServer());
        } else {
            // The VPN permission was refused, so nothing is connected: back to off, as when the
            // switch is turned off.
            antiPingSwitch.setChecked(false);
            currentPing.setText("N/A");
            connectedDns.setText("N/A");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startVpn() {
        // prepare returns null when this app already holds VPN consent; otherwise it returns an
        // intent for the system consent screen.
        Intent vpn = VpnService.prepare(getActivity());
        if (vpn != null) {
            antiPingSwitch.setChecked(true);
            startActivityForResult(vpn, VPN_REQUEST_CODE);
        } else {
            // No consent is needed, so the result path is called directly, as if the user had
            // accepted.
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }
}
