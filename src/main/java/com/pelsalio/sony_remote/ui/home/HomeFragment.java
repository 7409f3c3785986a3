/*
 * Shows the home menu: four buttons, each navigating to another screen through the Orchestrator's
 * navigation. onAttach stores the host as Orchestrator. onCreateView then inflates the layout,
 * wires the buttons and keeps references to the progress area and the content container.
 * showContent swaps the progress area for the content, and configHomeCustomAds places a small
 * internal ad image that the InternalAdsService fills.
 */
package com.pelsalio.sony_remote.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.service.custom.ads.InternalAdsService;

public class HomeFragment extends Fragment {

    // Services
    private Orchestrator orchestrator;

    private int progressAmount = 0;
    private LinearLayout progressContainer;
    private TextView progressText;
    private ProgressBar progressBar;
    private AlertDialog imgPopupDialog;
    private ScrollView homeContentContainer;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_home, container, false);
        LinearLayout btnChooseRemote = root.findViewById(R.id.btn_layout_choose_remote);
        LinearLayout btnNoAds = root.findViewById(R.id.btn_layout_no_ads);
        LinearLayout btnContactUs = root.findViewById(R.id.btn_layout_contact_us);
        LinearLayout btnNotWorking = root.findViewById(R.id.btn_layout_remote_not_working);
        // The listeners read orchestrator when clicked, not now; it is set in onAttach before this
        // runs.
        configButtonsListeners(btnChooseRemote, btnNoAds, btnContactUs, btnNotWorking);
        // Kept in fields for showContent, which hides the progress area and reveals the home
        // content.
        progressContainer = root.findViewById(R.id.progress_container);
        progressText = root.findViewById(R.id.text_view_progress);
        progressBar = root.findViewById(R.id.progress_bar);
        homeContentContainer = root.findViewById(R.id.home_container);

        return root;
    }


    /**
     * Takes the inflated root because the ad image is looked up from it rather than from a stored
     * field.
     */
    private void configHomeCustomAds(View root){
        InternalAdsService internalAdsService = orchestrator.getInternalAdsService();
        ImageView imgAds = root.findViewById(R.id.small_img_view);
        setSmallAdImageHardcoded(internalAdsService, imgAds);
    }

    private void configButtonsListeners(LinearLayout btnChooseRemote, LinearLayout btnNoAds, LinearLayout btnContactUs, LinearLayout btnNotWorking) {
        // Each button maps to one destination: choose remote, ads free, contact us or not working.
        btnChooseRemote.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getNavigation() is called on each click rather than cached, so the
                // orchestrator's current navigation object is used.
                orchestrator.getNavigation().navigate(R.id.nav_choose_remote);
            }
        });

        btnNoAds.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_ads_free);
            }
        });

        btnContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_contact_us);
            }
        });

        btnNotWorking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_not_working);
            }
        });
    }

    private void showContent(){
        // GONE rather than INVISIBLE, so the progress area stops taking layout space once content
        // is shown.
        this.progressContainer.setVisibility(View.GONE);
        this.homeContentContainer.setVisibility(View.VISIBLE);
    }

    private void setSmallAdImageHardcoded(InternalAdsService internalAdsService, ImageView imgAds) {
        // The view is made visible here; the service only fills it, using getContext() as the
        // context.
        imgAds.setVisibility(View.VISIBLE);
        internalAdsService.createSmallImageHardcoded(getContext(), imgAds);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.orchestrator = (Orchestrator) context;
        } catch (final ClassCastException e) {
            // Rethrows with a message naming the host, so a host that is not an Orchestrator fails
            // at attach time.
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }

}
