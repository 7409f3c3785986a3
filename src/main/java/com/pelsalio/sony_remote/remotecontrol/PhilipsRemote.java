/*
 * Drives a Philips TV through a PhilipsService made for one address. connect builds or reuses the
 * service and hands it the caller's callback, and a button press maps its ButtonKeyCode name to a
 * key name and passes it to the service. Disconnecting drops the service, so isConnected,
 * getPairingListener and getDeviceIp report false or null until connect runs again. The retry
 * counter is held here but changed only when callers ask.
 */
package com.pelsalio.sony_remote.remotecontrol;

import android.content.Context;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.common.ButtonKeyCode;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.service.PhilipsService;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * A Philips TV reached through PhilipsService; keys go by their JointSpace names.
 */
public class PhilipsRemote implements IRemoteControl {

    /**
     * Keyed by ButtonKeyCode names; names with no entry, such as ESCAPE, THREE_D, EPG, NETFLIX or
     * YOUTUBE, make tryToTransmitButton return false.
     */
    private static final Map<String, String> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "Standby");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), "Options");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "WatchTV");
        // Builds the digit entries from the loop index, so the keys match the ButtonKeyCode names:
        // i = 7 maps KEYCODE_7 to Digit7.
        for (int i = 0; i <= 9; i++) keyMappings.put("KEYCODE_" + i, "Digit" + i);
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "Mute");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelStepUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelStepDown");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "CursorUp");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "CursorDown");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "CursorLeft");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "CursorRight");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Confirm");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "Info");
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), "Teletext");
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), "Subtitle");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "Rewind");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "FastForward");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "PlayPause");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "Stop");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "Record");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "RedColour");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "GreenColour");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "YellowColour");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "BlueColour");
    }

    /**
     * Null before the first connect and after disconnect; the methods that read it check for null
     * first, directly or through isConnected.
     */
    private PhilipsService philipsService;
    private String deviceName;
    private int connectionRetries = 0;

    /**
     * Nothing to set up; all work starts in connect.
     */
    @Override
    public void init(Context context) {
    }

    @Override
    public void connect(String ip, Context context, ICallback onConnectionFinishCallback) {
        // A new service is made only when there is none or the address differs, so reconnecting to
        // the same ip keeps the existing service and whatever it holds.
        if (philipsService == null || !ip.equals(philipsService.getHost())) {
            philipsService = new PhilipsService(ip, context);
        }
        // init runs on every connect, also on a reused service; the callback's outcome is decided
        // by the service.
        philipsService.init(onConnectionFinishCallback);
    }

    @Override
    public boolean isConnected() {
        return philipsService != null && philipsService.isConnected();
    }

    @Override
    public void disconnect() {
        // Only drops the reference; nothing is sent to the TV here.
        philipsService = null;
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        // A key with no mapping or a missing connection both give false, and nothing reaches the
        // service.
        String key = keyMappings.get(button.getKeyCode());
        if (!isConnected() || key == null) return false;
        philipsService.sendCommand(key);
        // The result does not depend on what sendCommand does with the key.
        return true;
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
        return philipsService == null ? null : philipsService.getPairingListener();
    }

    @Override
    public String getDeviceIp() {
        return philipsService == null ? null : philipsService.getHost();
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
