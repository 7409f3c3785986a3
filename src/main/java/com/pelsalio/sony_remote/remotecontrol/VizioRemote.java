/*
 * Drives a Vizio TV through a VizioService made for one address. connect builds or reuses the
 * service, and a button press either sends a (code set, code) pair or, for the app keys, asks the
 * service to launch an app. Disconnecting drops the service, so isConnected, getPairingListener
 * and getDeviceIp report false or null until connect runs again. The retry counter is held here
 * but changed only when callers ask.
 */
package com.pelsalio.sony_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.common.ButtonKeyCode;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.service.VizioService;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A Vizio TV reached through VizioService; keys go as (code set, code) pairs, and the app keys launch apps.
 */
public class VizioRemote implements IRemoteControl {

    /**
     * Values are {code set, code}. Names found in neither map, such as the KEYCODE_ digits, QMENU
     * or the PROG_ colour keys, make tryToTransmitButton return false.
     */
    private static final Map<String, int[]> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), new int[]{2, 0});
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), new int[]{2, 1});
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), new int[]{2, 2});
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), new int[]{2, 3});
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), new int[]{3, 0});
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), new int[]{3, 1});
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), new int[]{3, 2});
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), new int[]{3, 7});
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), new int[]{3, 8});
        keyMappings.put(ButtonKeyCode.BACK.getValue(), new int[]{4, 0});
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), new int[]{4, 4});
        keyMappings.put(ButtonKeyCode.INFO.getValue(), new int[]{4, 6});
        keyMappings.put(ButtonKeyCode.MENU.getValue(), new int[]{4, 8});
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), new int[]{5, 0});
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), new int[]{5, 1});
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), new int[]{5, 4});
        keyMappings.put(ButtonKeyCode.TV.getValue(), new int[]{7, 1});
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), new int[]{8, 0});
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), new int[]{8, 1});
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), new int[]{9, 0});
        keyMappings.put(ButtonKeyCode.POWER.getValue(), new int[]{11, 2});
    }

    /** App keys: name space and app id of the app they launch. */
    private static final Map<String, Object[]> appMappings = new HashMap<>();

    static {
        // Each entry holds an Integer then a String, in the order and types that
        // tryToTransmitButton casts them to.
        appMappings.put(ButtonKeyCode.NETFLIX.getValue(), new Object[]{3, "1"});
        appMappings.put(ButtonKeyCode.YOUTUBE.getValue(), new Object[]{5, "1"});
    }

    /**
     * Null before the first connect and after disconnect; the methods that read it check for null
     * first, directly or through isConnected.
     */
    private VizioService vizioService;
    private String deviceName;
    private int connectionRetries = 0;

    @Override
    public void init(Context context) {
    }

    @Override
    public void connect(String ip, Context context, ICallback onConnectionFinishCallback) {
        // A new service is made only when there is none or the address differs, so reconnecting to
        // the same ip keeps the existing service.
        if (vizioService == null || !ip.equals(vizioService.getHost())) {
            vizioService = new VizioService(ip, context);
        }
        // The callback is handed to the service, which decides the outcome.
        vizioService.connect(onConnectionFinishCallback);
    }

    @Override
    public boolean isConnected() {
        return vizioService != null && vizioService.isConnected();
    }

    @Override
    public void disconnect() {
        // Only drops the reference; nothing is sent to the TV here.
        vizioService = null;
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        // The connection is checked before any lookup, so a disconnected TV gives false even for a
        // mapped key.
        if (!isConnected()) return false;
        int[] key = keyMappings.get(button.getKeyCode());
        Object[] app = appMappings.get(button.getKeyCode());
        // No name sits in both maps, so exactly one of the two sends runs for a mapped key:
        // VOLUME_UP sends 5, 1, and NETFLIX launches with 3 and "1".
        if (key != null) vizioService.sendCommand(key[0], key[1]);
        else if (app != null) vizioService.launchApp((int) app[0], (String) app[1], null);
        // True once the key or app was handed to the service, whatever the service then does with
        // it.
        return key != null || app != null;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        // Null until connect has made a service, and again after disconnect.
        return vizioService == null ? null : vizioService.getPairingListener();
    }

    @Override
    public String getDeviceIp() {
        return vizioService == null ? null : vizioService.getHost();
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        // Counts up with each call and drops back to zero only in resetConnectionRetries.
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }
}
