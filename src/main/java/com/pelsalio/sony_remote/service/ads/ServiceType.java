/*
 * Lists the ad providers AdServiceFactory can select, with ADMOB the only value.
 */
package com.pelsalio.sony_remote.service.ads;

public enum ServiceType {
    ADMOB
}
