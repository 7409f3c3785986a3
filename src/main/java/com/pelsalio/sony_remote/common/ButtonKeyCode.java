package com.pelsalio.sony_remote.common;

/**
 * The keys a remote screen offers; each remote control maps the value to its TV's own code.
 */
public enum ButtonKeyCode {
    POWER, MENU, QMENU, TV,
    KEYCODE_0, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4,
    KEYCODE_5, KEYCODE_6, KEYCODE_7, KEYCODE_8, KEYCODE_9,
    VOLUME_UP, VOLUME_DOWN, VOLUME_MUTE, CHANNEL_UP, CHANNEL_DOWN,
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, ENTER, BACK, ESCAPE,
    THREE_D, INFO, INTERNET, EPG, TELE_TXT, SUBTITLE, LANGUAGE,
    MEDIA_REWIND, MEDIA_FAST_FORWARD, MEDIA_PLAY, MEDIA_PLAY_PAUSE, MEDIA_STOP, MEDIA_RECORD, MEDIA_OPEN,
    PROG_RED, PROG_GREEN, PROG_YELLOW, PROG_BLUE,
    NETFLIX, YOUTUBE;

    public String getValue() {
        return name();
    }
}
