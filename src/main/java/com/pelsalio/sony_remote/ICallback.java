package com.pelsalio.sony_remote;

/**
 * Outcome of an asynchronous step such as a connection, a pairing request or an API scan.
 */
public interface ICallback {
    void onSuccess();

    void onFailure();
}
