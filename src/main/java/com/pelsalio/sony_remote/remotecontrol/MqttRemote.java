package com.pelsalio.sony_remote.remotecontrol;

/**
 * A remote type that CustomizedPairingFragment names for its pairing listener. The connect screen
 * creates no remote of this kind.
 */
public interface MqttRemote extends IRemoteControl {
}
