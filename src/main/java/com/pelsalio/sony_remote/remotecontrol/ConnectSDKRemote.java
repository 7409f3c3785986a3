package com.pelsalio.sony_remote.remotecontrol;

/**
 * A remote whose PIN pairing is done by the remote itself, through ConnectSDKBasedPairingFragment.
 * The connect screen creates no remote of this kind.
 */
public interface ConnectSDKRemote extends IRemoteControl {
    void pair(String pin);

    void cancelPairing();
}
