/*
 * Offers a rewarded video through a dialog, built once in init, that cannot be cancelled. Yes asks
 * the AdService to show its rewarded ad and closes the dialog, while No only closes it. Ads-free
 * users never see it, and the counted variant shows it on just one specific app start. init must
 * run before either show method.
 */
package com.pelsalio.sony_remote.service.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.sony_remote.R;

public class WatchVideoService {

    private AlertDialog watchVideoDialog;
    private AdService adService;
    private boolean isAdsFree;

    public void init(FragmentActivity fragmentActivity, AdService adService, boolean isAdsFree){
        this.adService = adService;
        this.isAdsFree = isAdsFree;
        watchVideoDialog = getWatchVideoDialog(fragmentActivity);
    }

    public void showWatchVideoDialog(int appStartCount, int showWatchVideoDialogCount){
        // Shows only on an exact match, e.g. appStartCount 3 with target 3, not on earlier or
        // later starts.
        if(appStartCount == showWatchVideoDialogCount){
            showWatchVideoDialog();
        }
    }

    public void showWatchVideoDialog(){
        if(adService.userHasAdsFree(isAdsFree)){
            return;
        }

        watchVideoDialog.show();
        // Keeps back-button and outside-tap dismissal off, so only Yes or No closes it.
        watchVideoDialog.setCancelable(false);
    }

    private AlertDialog getWatchVideoDialog(FragmentActivity fragmentActivity) {
        View convertView = LayoutInflater.from(fragmentActivity)
                .inflate(R.layout.dialog_watch_reward_ad, null);
        Button yes = convertView.findViewById(R.id.watch_reward_yes);
        Button no = convertView.findViewById(R.id.watch_reward_no);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentActivity, R.style.AlertDialogTheme);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setView(convertView);

        final AlertDialog watchVideoAdDialog = alertDialogBuilder.create();

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no rewarded ad has loaded, showRewardedAd only logs, and the dialog still
                // closes.
                adService.showRewardedAd(fragmentActivity);
                watchVideoAdDialog.cancel();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchVideoAdDialog.cancel();
            }
        });

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(convertView);

        return watchVideoAdDialog;
    }
}
