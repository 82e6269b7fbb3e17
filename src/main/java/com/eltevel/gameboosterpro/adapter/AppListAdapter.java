/*
 * Shows installed apps as rows of icon and name and decides what a tap on a row does. Each holder
 * listens for taps; a tap either saves the app's package name under CURENT_GAME and starts
 * BoostToStartGameActivity, or first shows a rate dialog whose buttons can lead to the same.
 * Whether the dialog appears depends on LAUNCH_COUNT, a coin flip and RATE_APP_KEY, all read from
 * PreferenceStore at tap time.
 */
package com.eltevel.gameboosterpro.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.boost.BoostToStartGameActivity;
import com.eltevel.gameboosterpro.model.AppInfo;
import com.eltevel.gameboosterpro.prefs.PreferenceStore;

import java.util.List;
import java.util.Random;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    /**
     * Kept as passed in, not copied; changes to it reach the screen only after a matching
     * RecyclerView notify call.
     */
    private List<AppInfo> items;
    /**
     * Used to inflate rows, build dialogs, read preferences and start activities.
     */
    private Context context;

    public AppListAdapter(List<AppInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int i) {
        // Only name and icon are bound here; the tap listener is set once per holder in its
        // constructor and looks up the position when tapped.
        AppInfo listItem = items.get(i);
        holder.name.setText(listItem.getName());
        holder.icon.setImageDrawable(listItem.getIcon());
    }

    /* Rate PopUp Dialog */
    private void showRateDialog(final int position) {
        // position is captured when the dialog opens and is used only by the "not show" button to
        // choose which app to boost.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(true);
        // One prefs instance is shared by all three button listeners.
        final PreferenceStore prefs = new PreferenceStore(dialog.getContext());
        Button rate = dialog.findViewById(R.id.rate_button);
        Button feedback = dialog.findViewById(R.id.feedback_button);
        Button notshow = dialog.findViewById(R.id.not_show_button);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons clear RATE_APP_KEY, so the dialog is never offered again after
                // any of them.
                prefs.putBoolean("RATE_APP_KEY", false);
                String appPackageName = context.getPackageName();
                try {
                    // Tries the store app's market: URI first; if no app handles it, the catch
                    // opens the web store page for the same package.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                dialog.cancel();

            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("RATE_APP_KEY", false);
                // The dialog is closed before the email is built, so it is gone even when no mail
                // app exists.
                dialog.cancel();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@publisher.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - Game Booster Pro" + " " + "4.6r");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Version" + " " + "4.6r" + "\n" + "Build Type" + " " + "release" + "\n" + "Launch Time" + " " + prefs.getInt("LAUNCH_COUNT", 0));
                try {
                    context.startActivity(Intent.createChooser(emailIntent, "Feedback"));
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });
        notshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.putBoolean("RATE_APP_KEY", false);
                dialog.cancel();
                // Unlike rate and feedback, this button still continues to the boost screen for
                // the tapped app.
                AppInfo listItem = items.get(position);
                String key = listItem.getPackageName();
                prefs.putString("CURENT_GAME", key);
                context.startActivity(new Intent(context, BoostToStartGameActivity.class));
            }

        });
        dialog.show();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_app, viewGroup, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each holder registers itself as the click listener on its row container, so every row
     * handles its own taps.
     */
    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView name;
        LinearLayout item;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.appImage);
            name = itemView.findViewById(R.id.appName);
            item = itemView.findViewById(R.id.appItem);
            item.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            final PreferenceStore prefs = new PreferenceStore(context);
            // A new Random per tap; the coin flip means only about half of eligible taps consider
            // the dialog.
            Random rand = new Random();
            int startsAppCount = prefs.getInt("LAUNCH_COUNT", 0);
            // With a count of 3 the tap always goes straight to boost; with 5, a true coin flip
            // and RATE_APP_KEY never written (read as true), the rate dialog shows; once any
            // dialog button has cleared that key, the dialog never shows again.
            if (startsAppCount >= 4) {
                boolean app_show = rand.nextBoolean();
                if (app_show) {
                    boolean toRate = prefs.getBoolean("RATE_APP_KEY", true);
                    if (toRate) {
                        showRateDialog(getAdapterPosition());
                    } else {
                        // Same three steps as the other branches: read the package at the current
                        // position, store it under CURENT_GAME, then start the boost activity.
                        AppInfo listItem = items.get(getAdapterPosition());
                        String key = listItem.getPackageName();
                        prefs.putString("CURENT_GAME", key);
                        context.startActivity(new Intent(context, BoostToStartGameActivity.class));
                    }
                } else {
                    AppInfo listItem = items.get(getAdapterPosition());
                    String key = listItem.getPackageName();
                    prefs.putString("CURENT_GAME", key);
                    context.startActivity(new Intent(context, BoostToStartGameActivity.class));
                }

            } else {
                // Below four launches no rating prompt is possible.
                AppInfo listItem = items.get(getAdapterPosition());
                String key = listItem.getPackageName();
                prefs.putString("CURENT_GAME", key);
                context.startActivity(new Intent(context, BoostToStartGameActivity.class));
            }
        }
    }

}
