/*
 * Shows the ads-free offer. An owner, or a device with no product details from billing, sees a
 * status text and no buy button. Otherwise the product's title and price are shown, and the button
 * launches the billing flow for those details.
 */
package com.pelsalio.sony_remote.ui.adsfree;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

/**
 * Offers the ads-free product that billing describes and starts its purchase; MainActivity's
 * purchase listener handles the result.
 */
public class AdsFreeFragment extends Fragment {

    private Orchestrator orchestrator;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ads_free, container, false);
        TextView text = root.findViewById(R.id.ads_free_text);
        Button buy = root.findViewById(R.id.buy_button);
        SkuDetails sku = orchestrator.getAdsFreeVersionSku();
        // isAdsFree wins, so an owner sees the owned text even when product details exist.
        if (orchestrator.isAdsFree() || sku == null) {
            text.setText(orchestrator.isAdsFree() ? R.string.ads_free_owned : R.string.ads_free_unavailable);
            buy.setVisibility(View.GONE);
        } else {
            text.setText(sku.getTitle() + " " + sku.getPrice());
            // Uses the details read when the view was created; a later change on the orchestrator
            // shows only after the view is made again.
            buy.setOnClickListener(v -> orchestrator.getBillingClient().launchBillingFlow(requireActivity(),
                    BillingFlowParams.newBuilder().setSkuDetails(sku).build()));
        }
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the orchestrator is set when the view is built; a
        // host that is not an Orchestrator fails this cast.
        this.orchestrator = (Orchestrator) context;
    }
}
