package com.pelsalio.sony_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;

/**
 * A TV the app talks to over the network. The context handed in must be an Orchestrator.
 */
public interface IRemoteControl {
    void init(Context context);

    void connect(String ip, Context context, ICallback onConnectionFinishCallback);

    boolean isConnected();

    void disconnect();

    /**
     * Sends the button's key; false when not connected or the key has no code on this TV.
     */
    boolean tryToTransmitButton(RemoteButton button);

    void start();

    void stop();

    String getDeviceName();

    void setDeviceName(String deviceName);

    CustomizedPairingFragment.Listener getPairingListener();

    String getDeviceIp();

    int getConnectionRetries();

    void updateConnectionRetries();

    void resetConnectionRetries();
}
