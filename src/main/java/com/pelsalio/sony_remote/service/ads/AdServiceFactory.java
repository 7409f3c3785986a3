/*
 * Builds an AdService for a ServiceType; each value yields a new AdmobService bound to the given
 * context.
 */
package com.pelsalio.sony_remote.service.ads;

import android.content.Context;

public class AdServiceFactory {

    public AdService getAdService(ServiceType serviceType, Context context){
        AdService adService;

        // A null serviceType throws NullPointerException here, before any branch runs.
        switch (serviceType){
            case ADMOB:
                adService = new AdmobService(context);
                break;
            default:
                adService = new AdmobService(context);
                break;
        }
        return adService;
    }
}
