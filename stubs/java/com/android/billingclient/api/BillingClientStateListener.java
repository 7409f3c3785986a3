// Stand-in for Google Play Billing, which no registry here serves: it answers "unpaid" (each product
// asked for is described, nothing is bought). Only the members this app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
