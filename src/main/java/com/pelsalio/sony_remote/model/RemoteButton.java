package com.pelsalio.sony_remote.model;

/**
 * A key pressed on the remote screen; the key code is a ButtonKeyCode value.
 */
public class RemoteButton {
    private final String keyCode;

    public RemoteButton(String keyCode) {
        this.keyCode = keyCode;
    }

    public String getKeyCode() {
        return keyCode;
    }
}
