/*
 * Gives the screens, services and remotes one view of the hosting activity, which each fragment
 * casts from its context in onAttach. ChooseRemoteFragment and ConnectFragment write the remote
 * type, image and data file paths and the remote control; RemoteFragment reads them back, with the
 * title-bar switch and title, to send keys and show the connection state.
 */
package com.pelsalio.sony_remote;

import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.model.RemoteMetadata;
import com.pelsalio.sony_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sony_remote.service.ads.AdService;
import com.pelsalio.sony_remote.service.ads.WatchVideoService;
import com.pelsalio.sony_remote.service.custom.ads.InternalAdsService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * The hosting activity as the screens, services and remotes see it: navigation, the chosen remote
 * and its control, ads, billing and analytics.
 */
public interface Orchestrator {
    NavController getNavigation();

    void setRemoteImageFileName(String remoteImageFileName);

    void setRemoteRawFilePath(String remoteRawFilePath);

    String getRemoteImageFileName();

    String getRemoteRawFilePath();

    AdService getAdService();

    WatchVideoService getWatchVideoService();

    InternalAdsService getInternalAdsService();

    /**
     * Takes a RemoteType value string such as "ir" or "philips", as found in the remotes data file
     * or a connect argument.
     */
    void setRemoteType(String remoteType);

    RemoteType getRemoteType();

    RemoteType getOriginalRemoteType();

    ArrayList<RemoteMetadata> getAppRemotes();

    /**
     * ConnectFragment stores a new control here before it connects it.
     */
    void setRemoteControl(IRemoteControl remoteControl);

    IRemoteControl getRemoteControl();

    /**
     * RemoteFragment treats null as no switch to show.
     */
    Switch getActionBarSwitch();

    TextView getToolbarTitle();

    boolean isAdsFree();

    SkuDetails getAdsFreeVersionSku();

    BillingClient getBillingClient();

    FirebaseAnalytics getFirebaseAnalyticsInstance();

    boolean isAC();
}
