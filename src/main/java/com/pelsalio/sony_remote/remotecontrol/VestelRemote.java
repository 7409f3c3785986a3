/*
 * Controls a networked TV over HTTP. Connect learns a control port and a protocol version from a
 * device-description XML, and key presses are then posted as small XML bodies to that port.
 * Connect either parses an XML string preset through setServiceLocationXML, which also needs
 * setPort, or fetches the serviceLocation URL, taking the port from the Application-URL response
 * header and the version from the body. If that first attempt fails, it tries once more against a
 * fixed dd.xml URL on the same ip. Network calls are asynchronous OkHttp requests, so their
 * callbacks write port, the success flag and analytics events from other threads.
 */
package com.pelsalio.sony_remote.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.common.ButtonKeyCode;
import com.pelsalio.sony_remote.common.EventsHelper;
import com.pelsalio.sony_remote.common.Utils;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VestelRemote implements IRemoteControl {

    /**
     * Header of the description response whose URL supplies the control port.
     */
    private static final String APPLICATION_URL = "Application-URL";

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Content type of every key POST built in sendCommand.
     */
    private static final MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType XML = MediaType.parse("text/xml");

    /**
     * The dialVersion value that selects V2_PATH and the single-quoted payload; any other value,
     * including the default "1", gets V1_PATH.
     */
    private static final String VERSION_2 = "2.0";

    /**
     * Probed in this order by tryToTransmitButton after the stored port, and only while no key has
     * been accepted yet.
     */
    private static final int[] AVAILABLE_PORTS = { 56791, 4660, 56789, 56797, 56793, 56795,
            56790, 56792, 56794, 8008, 61089, 60694, 56852, 55616, 51820 };

    private static final String V2_PATH = "SmartCenter";
    private static final String V1_PATH = "vr/remote";

    /**
     * Set true only when resolveDialVersion succeeds; each connect attempt clears it before
     * fetching or parsing, and disconnect clears it.
     */
    private boolean isConnected;
    private String deviceName;
    private String ip;
    /**
     * Changed only through updateConnectionRetries and resetConnectionRetries; connect leaves it
     * alone.
     */
    private int connectionRetries = 0;
    /**
     * Reset by each connect and raised when the first attempt fails and the fixed dd.xml URL is
     * tried; it is logged with the success event.
     */
    private int innerConnectionRetries = 0;

    /**
     * Null until resolveDialVersion runs, which sets "1" unless a non-empty dial_version element
     * is found.
     */
    private String dialVersion;
    private String serviceLocation;
    /**
     * When non-null, connect parses this string instead of fetching, and that path also needs port
     * set through setPort.
     */
    private String serviceLocationXML;
    /**
     * Volatile because OkHttp callback threads write it, from Application-URL or from an accepting
     * key reply, while tryToTransmitButton reads it on the caller's thread.
     */
    private volatile int port;
    /**
     * Cleared when a new port comes from Application-URL and set by any 200, 201 or 202 key reply.
     */
    private volatile boolean isSuccessTransmit = false;

    /**
     * Static table shared by all instances, mapping ButtonKeyCode string values to the integer
     * placed in the key payload; a key absent here is rejected by isButtonTransmitValid and never
     * posted.
     */
    private static Map<String, Integer> keyMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 1012);
        keyMappings.put(ButtonKeyCode.MENU.getValue(), 1048);
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), 1043);
        keyMappings.put(ButtonKeyCode.TV.getValue(), 1056);
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 1000);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 1001);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 1002);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 1003);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 1004);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 1005);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 1006);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 1007);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 1008);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 1009);
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), 1016);
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), 1017);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 1032);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 1033);
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1053);
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), 1037);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 1010);
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), 1013);
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 1020);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 1019);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 1021);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 1022);
        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), 1040);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 1018);
        keyMappings.put(ButtonKeyCode.INTERNET.getValue(), 1046);
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 1027);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 1028);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 1025);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), 1049);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 1024);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 1051);
        keyMappings.put(ButtonKeyCode.MEDIA_OPEN.getValue(), 1057);
        keyMappings.put(ButtonKeyCode.SUBTITLE.getValue(), 1031);
        keyMappings.put(ButtonKeyCode.LANGUAGE.getValue(), 1015);
        keyMappings.put(ButtonKeyCode.EPG.getValue(), 1047);
        keyMappings.put(ButtonKeyCode.TELE_TXT.getValue(), 1255);
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 1055);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 1050);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 1052);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 1054);
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), 0);
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), 1);
    }

    /**
     * The context must be an Orchestrator or the cast throws ClassCastException; a null context
     * passes the cast and leaves analytics unset.
     */
    @Override
    public void init(Context context) {
        setFirebaseAnalytics((Orchestrator) context);
    }

    /**
     * Keeps the first analytics instance it gets; later calls with another context do not replace
     * it.
     */
    private void setFirebaseAnalytics(Orchestrator context) {
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    /**
     * Returns at once, and the outcome arrives through the callback, often on an OkHttp thread.
     * The wrapper below gives the first attempt one fallback: its failure fetches the fixed dd.xml
     * URL with the caller's own callback, so a second failure reaches the caller directly.
     */
    @Override
    public void connect(final String ip, final Context context, final ICallback onConnectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;
        innerConnectionRetries = 0;
        Bundle params = new Bundle();
        // Built before the first attempt so the failure handler can reuse it as the fallback
        // address.
        final String url =  "http://" + ip + ":" + 56790 + "/dd.xml";

        EventsHelper.saveLogEvent(firebaseAnalytics, params, "try_v",
                url, "true");

        ICallback onConnectionFinish = new ICallback() {
            @Override
            public void onSuccess() {
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure() {
                innerConnectionRetries++;
                connectWithServiceLocationUrl(onConnectionFinishCallback, url);
            }
        };

        // A preset XML string takes precedence over serviceLocation when both are set.
        if (serviceLocationXML != null ) {
            connectWithServiceLocationXML(onConnectionFinish);
        } else {
            connectWithServiceLocationUrl(onConnectionFinish, serviceLocation);
        }

    }

    /**
     * Fails without parsing when no port was preset or the text lacks any mention of dial_version,
     * because this path has no response header to supply a port.
     */
    private void connectWithServiceLocationXML(final ICallback onConnectionFinish) {
        Bundle params = new Bundle();
        // Only reached from connect with serviceLocationXML non-null, so trim runs on a real
        // string.
        String locationXmlString = serviceLocationXML.trim();

        if (port == 0 || !locationXmlString.contains("dial_version")) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                    "port is empty, disconnecting", "false");
            if (onConnectionFinish != null) {
                onConnectionFinish.onFailure();
            }
            return;
        }

        isConnected = false;
        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                "trying to get dial from location xml", "true");
        resolveDialVersion(locationXmlString, onConnectionFinish);
    }

    /**
     * Fetches the serviceLocation parameter, not the field; the fallback passes the fixed dd.xml
     * URL here. Each outcome below reports once to the given callback.
     */
    private void connectWithServiceLocationUrl(final ICallback onConnectionFinishCallback, String serviceLocation) {
        final Bundle params = new Bundle();

        if (serviceLocation == null) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                    "serviceLocation is null. disconnecting...", "false");
            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
            return;
        }

        isConnected = false;

        if (!serviceLocation.startsWith("http")) {
            serviceLocation = "http://" + serviceLocation;
            this.serviceLocation = serviceLocation;
        }

        Request request = new Request.Builder()
                .url(serviceLocation)
                .build();


        // enqueue runs the callbacks below on OkHttp's dispatcher threads, not on the caller's
        // thread.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                        e.getMessage(), "false");
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // Only 200 counts, and both the Application-URL header and a body must be present
                // to go on.
                if (response.code() == 200) {
                    String applicationUrl = response.header(APPLICATION_URL);
                    if (applicationUrl != null) {
                        try {
                            URI uri = new URI(applicationUrl);
                            // URI.getPort() returns -1 when the Application-URL header carries no
                            // port; HTTP's port 80 is meant then. No key has been accepted on this
                            // port yet, so the next key probes the known ports again.
                            port = uri.getPort() == -1 ? 80 : uri.getPort();
                            isSuccessTransmit = false;
                        } catch (URISyntaxException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                                    "failed parsing uri", "false");
                            closeResponse(response);
                            onConnectionFinishCallback.onFailure();
                            return;
                        }

                        // The port is already stored at this point, so a body that fails to parse
                        // still leaves the new port in place with isSuccessTransmit cleared.
                        ResponseBody body = response.body();
                        if (body != null) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                                    "trying to get dial version", "true");
                            try {
                                resolveDialVersion(body.string().trim(), onConnectionFinishCallback);
                            } catch (IOException e) {
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                                        e.getMessage(), "false");
                                onConnectionFinishCallback.onFailure();
                            }
                            closeResponse(response);
                        } else {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                                    "response body is null", "false");
                            closeResponse(response);
                            onConnectionFinishCallback.onFailure();
                        }
                    } else {
                        closeResponse(response);
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                                "response header is null", "false");
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event",
                            "response code is not 200: " + response.code(), "false");
                    closeResponse(response);
                    onConnectionFinishCallback.onFailure();
                }
            }
        });
    }

    /**
     * Swallows any exception from close so a cleanup failure cannot replace the result already
     * reported.
     */
    private void closeResponse(Response response) {
        try {
            response.close();
        } catch (Exception ignored) {}
    }

    /**
     * Expects a root element whose locale child holds name and dial_version; other children go to
     * Utils.skipXmlTag. Because dialVersion starts as "1", a locale without dial_version still
     * connects on the v1 path. A missing root or malformed XML throws, and that is caught and
     * reported as failure.
     */
    private void resolveDialVersion(String xmlString, final ICallback onConnectionFinishCallback) {
        final Bundle params = new Bundle();

        dialVersion = "1";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlString));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "root");
            // Walks root's children until an end tag is met at this level, handling only start
            // tags.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("locale")) {
                    parseDialVersionFromXml(parser);
                } else {
                    Utils.skipXmlTag(parser);
                }
            }

            if (dialVersion != null) {
                // The only place isConnected becomes true.
                isConnected = true;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event",
                        "got dial version " + dialVersion + " " + innerConnectionRetries, "true");
                onConnectionFinishCallback.onSuccess();
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event",
                        "no dial version", "false");
                onConnectionFinishCallback.onFailure();
            }
        } catch (XmlPullParserException | IOException e) {
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "get_dial_event",
                    e.getMessage(), "false");
            onConnectionFinishCallback.onFailure();
        }
    }

    /**
     * Reads the text of the name and dial_version children of locale, trimmed, into deviceName and
     * dialVersion. After a text event, nextTag moves to that child's end tag so the loop stays
     * aligned.
     */
    private void parseDialVersionFromXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "locale");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("name")) {
                // An empty element yields no text event and keeps the earlier value; for example
                // <dial_version>2.0</dial_version> sets "2.0", while <dial_version/> leaves "1".
                if (parser.next() == XmlPullParser.TEXT) {
                    deviceName = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (name.equals("dial_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    dialVersion = parser.getText().trim();
                    parser.nextTag();
                }
            } else {
                Utils.skipXmlTag(parser);
            }
        }
    }

    /**
     * Returns whether a connection exists and the key is mappable, not whether the TV accepted it,
     * since sends are only queued and their replies arrive later.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        if(!isConnected()) {
            return false;
        }

        String keyCode = button.getKeyCode();

        // Once any port has answered 200, 201 or 202, only that stored port is used and probing is
        // skipped. A connect that takes the port from Application-URL clears this flag.
        if (isSuccessTransmit) {
            return sendCommand(keyCode, port);
        } else {
            // Its result is ignored here: the probing loop runs next and the final validity check
            // decides the return value.
            sendCommand(keyCode, port);
        }

        // Until a key is accepted, probe the known ports; the first accepting port is kept
        for (int p : AVAILABLE_PORTS) {
            // Replies come back asynchronously, so this check sees only acceptances already
            // received. One key press can therefore reach several ports, and each reply of 200 to
            // 202 overwrites port.
            if (!isSuccessTransmit) {
                sendCommand(keyCode, p);
            }
        }

        return isButtonTransmitValid(keyCode);
    }

    /**
     * Returns true once the request is queued and false only for an unmappable key; the reply
     * handler later records an accepting port.
     */
    private boolean sendCommand(String keyCode, int selectedPort) {
        if (!isButtonTransmitValid(keyCode)) {
            return false;
        }

        final Bundle params = new Bundle();
        // The validity check above ensures the key is in the map, so the Integer is non-null when
        // unboxed.
        int keyCodeInt = keyMappings.get(keyCode);

        String url = getUrl(selectedPort);
        String body = getPayload(keyCodeInt);

        OkHttpClient httpClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.Companion.create(body, PLAIN);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // try_number pairs the stored port with the probed one, for example "56789 - 4660".
        params.putString("v_protocol", dialVersion);
        params.putString("try_number", port + " - " + selectedPort);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event",
                        "failed sending key " + e.getMessage(), "false");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int responseCode = response.code();
                params.putString("response_code", String.valueOf(responseCode));
                // Any of 200, 201 or 202 makes selectedPort the stored port and sends later
                // presses to that port alone.
                if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
                    port = selectedPort;
                    isSuccessTransmit = true;
                    closeResponse(response);
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event",
                            selectedPort + " - success sending key", "true");
                } else {
                    ResponseBody body = response.body();
                    // The error body is read in full and discarded before the response is closed.
                    if (body != null) {
                        body.string();
                    } else {
                        response.message();
                    }
                    closeResponse(response);
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event",
                            "failed sending key " + responseCode, "false");
                }
            }
        });
        return true;
    }

    /**
     * The two versions differ only in quote style. For example, with dialVersion "2.0" and
     * VOLUME_UP's 1016 the payload holds <key code='1016'/>; with any other version it holds <key
     * code="1016"/>.
     */
    private String getPayload(int keyCodeInt) {
        String payload;
        if (VERSION_2.equals(dialVersion)) {
            payload = "<?xml version='1.0' ?><remote><key code='" + keyCodeInt + "'/></remote>";
        } else {
            payload = "<?xml version=\"1.0\" ?><remote><key code=\"" + keyCodeInt + "\"/></remote>";
        }
        return payload;
    }

    private String getUrl(int selectedPort) {
        String path =  VERSION_2.equals(dialVersion) ? V2_PATH : V1_PATH;
        return "http://" + ip + ":" + selectedPort + "/apps/" + path;
    }

    /**
     * Rejects null, empty and unmapped codes; both tryToTransmitButton and sendCommand depend on
     * this check.
     */
    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Only clears the flag. Port and isSuccessTransmit are kept, so a later connect keeps them
     * unless Application-URL supplies a new port.
     */
    @Override
    public void disconnect() {
        isConnected = false;
    }

    /**
     * Empty, like stop below; requests are made only as keys are sent.
     */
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

    /**
     * This remote has no pairing step, so callers get null.
     */
    @Override
    public CustomizedPairingFragment.Listener getPairingListener() {
        return null;
    }

    @Override
    public String getDeviceIp() {
        return ip;
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }


    public String getServiceLocation() {
        return serviceLocation;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }

    /**
     * Needed before connect when an XML string is preset, since a zero port fails that path.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * A non-null value makes every later connect parse it instead of fetching serviceLocation,
     * until it is set to null again.
     */
    public void setServiceLocationXML(String serviceLocationXML) {
        this.serviceLocationXML = serviceLocationXML;
    }

}
