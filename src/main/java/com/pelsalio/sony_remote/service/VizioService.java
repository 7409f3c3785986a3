/*
 * Pairs the app with a TV over HTTPS, then sends it key presses and app-launch requests as JSON
 * PUT calls made with OkHttp. connect() walks a fixed list of ports, sending a pairing-start
 * request to each until one returns a SUCCESS status and a pairing token, then moves the UI to the
 * PIN screen. The PIN entered there comes back through the pairing listener, which sends the
 * pairing-pair request that yields the auth token. Host, current port, token and completion
 * callback are shared fields, so connect must run before the PIN arrives, and commands need the
 * token from a finished pairing. Request outcomes are logged to Firebase Analytics through
 * EventsHelper.
 */
package com.pelsalio.sony_remote.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.common.EventsHelper;
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Iterator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VizioService {

    /**
     * Content type for every request body built in this class.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    private Context context;
    private Orchestrator orchestrator;
    private String host;
    private int port;
    /**
     * Set from the pairing-start response and sent back, with the PIN, in the pairing-pair
     * request; it is 0 until a start request succeeds.
     */
    private int pairingReqToken;
    private String pinCode;
    /**
     * Sent as the AUTH header on commands and app launches; stays null until pairing-pair
     * succeeds, and sendCommand and launchApp send nothing while it is null.
     */
    private String authToken;
    /**
     * Becomes true only when pairing-pair succeeds; set back to false when a command or launch is
     * attempted without a token.
     */
    private boolean isConnected = false;
    /**
     * Ports in the order connect tries them; getUrl always uses the entry currently held in port.
     */
    private int[] availablePorts = {7345, 9000, 1234, 2870, 5101, 7892, 8009, 8099, 9080, 13000, 52113};
    /**
     * Index into availablePorts of the port being tried, or of the port that answered once
     * pairing-start succeeds.
     */
    private int portCounter = 0;
    /**
     * Stored by connect so the pairing-pair request, which starts later from the PIN screen, can
     * report the final result.
     */
    private ICallback onConnectionFinishCallback;
    private CustomizedPairingFragment.Listener pairingListener;
    private FirebaseAnalytics firebaseAnalytics;

    public VizioService(String host, Context context) {
        this.host = host;
        this.context = context;
        // The context must implement Orchestrator, and navToPinRequestFragment also casts it to
        // Activity, so callers have to pass an Activity that does both.
        this.orchestrator = (Orchestrator) context;
        this.firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        // Built once, so getPairingListener always returns the same instance bound to this
        // service's token and port.
        this.pairingListener = createPairingListener();
    }

    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String pinCode) {
                // The PIN is paired with the token saved by the last successful pairing-start, so
                // this only works after connect has reached the PIN screen.
                VizioService.this.pinCode = pinCode;
                sendPairingPairRequest(pairingReqToken, VizioService.this.pinCode);
            }

            @Override
            public void onPairingCancelled() {
            }
        };
    }

    public void connect(final ICallback onConnectionFinishCallback) {
        // Resetting the index lets a repeated connect start again from the first port instead of
        // where a previous attempt stopped.
        this.portCounter = 0;
        this.onConnectionFinishCallback = onConnectionFinishCallback;
        this.port = this.availablePorts[this.portCounter];
        this.sendPairingStartRequest(this.getPairingRequestCallback(onConnectionFinishCallback));
    }

    private ICallback getPairingRequestCallback(final ICallback onConnectionFinishCallback) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                // Reached only after pairingReqToken has been stored, so the PIN screen can rely
                // on it.
                navToPinRequestFragment();
            }

            @Override
            public void onFailure() {
                // Try the next known port until all have been attempted
                portCounter++;
                // With 11 ports, failures at indexes 0 to 10 each move on (7345, then 9000, and so
                // on); after 52113 fails the index becomes 11, equal to the length, and the caller
                // is told of the failure.
                if (portCounter < availablePorts.length) {
                    port = availablePorts[portCounter];
                    // Passing this reuses the same callback, so every retry shares the index and
                    // the caller's final callback.
                    sendPairingStartRequest(this);
                } else {
                    onConnectionFinishCallback.onFailure();
                }
            }
        };
    }

    private void sendPairingStartRequest(final ICallback pairingRequestCallback) {
        String url = getUrl("pairing/start");
        JSONObject payloadJSON = getPairingStartPayload();
        final Bundle params = new Bundle();
        // Records the port number itself, not the attempt count, so each logged attempt shows
        // which port was tried.
        params.putString("try_number", String.valueOf(port));
        RequestBody body = RequestBody.Companion.create(payloadJSON.toString(), JSON);
        final Request.Builder builder = new Request.Builder().url(url).put(body);
        getUnsafeOkHttpClient().build().newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            JSONObject responseBodyJson = new JSONObject(responseBody.string());
                            // If STATUS is missing, status is null and the next lookup throws
                            // JSONException, so a malformed body goes to the catch block and tries
                            // the next port.
                            JSONObject status = (JSONObject) getValFromJsonIgnoreCase(responseBodyJson, "STATUS");
                            String responseStatusString = (String) getValFromJsonIgnoreCase(status, "RESULT");
                            if ("SUCCESS".equalsIgnoreCase(responseStatusString)) {
                                final JSONObject responseItem = (JSONObject) getValFromJsonIgnoreCase(responseBodyJson, "ITEM");
                                // The token is cast directly to int; the value must be a JSON
                                // integer for this to succeed.
                                pairingReqToken = (int) getValFromJsonIgnoreCase(responseItem, "PAIRING_REQ_TOKEN");
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "done requesting pairing. obtained pairingReqToken", "true");
                                // The response is closed before the callback runs, because the
                                // callback may start a new request at once (the next port or the
                                // PIN screen).
                                response.close();
                                // port is left at the answering value, so the pairing-pair request
                                // and all later commands go to the same port.
                                pairingRequestCallback.onSuccess();
                            } else {
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                                response.close();
                                pairingRequestCallback.onFailure();
                            }
                        } catch (JSONException | IOException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                            response.close();
                            pairingRequestCallback.onFailure();
                        }
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response body is null", "false");
                        response.close();
                        pairingRequestCallback.onFailure();
                    }
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response code is not 200: " + response.code(), "false");
                    response.close();
                    pairingRequestCallback.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures such as refused connections or TLS errors land here and
                // advance to the next port just like a bad status.
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                pairingRequestCallback.onFailure();
            }
        });
    }

    private void sendPairingPairRequest(final int pairingReqToken, final String pinCode) {
        String url = this.getUrl("pairing/pair");
        // Uses the current port, fixed by the successful pairing-start, and the token and PIN
        // passed in.
        JSONObject payloadJSON = getPairingPairPayload(pairingReqToken, pinCode);
        final Bundle params = new Bundle();
        RequestBody body = RequestBody.Companion.create(payloadJSON.toString(), JSON);
        final Request.Builder builder = new Request.Builder().url(url).put(body);
        getUnsafeOkHttpClient().build().newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            JSONObject responseBodyJson = new JSONObject(responseBody.string());
                            JSONObject status = (JSONObject) getValFromJsonIgnoreCase(responseBodyJson, "STATUS");
                            String responseStatusString = (String) getValFromJsonIgnoreCase(status, "RESULT");
                            if ("SUCCESS".equalsIgnoreCase(responseStatusString)) {
                                final JSONObject responseItem = (JSONObject) getValFromJsonIgnoreCase(responseBodyJson, "ITEM");
                                // The token key is looked up in lower case; since lookup ignores
                                // case, AUTH_TOKEN in the response matches too.
                                authToken = (String) getValFromJsonIgnoreCase(responseItem, "auth_token");
                                isConnected = true;
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "done pairing, and we are connected", "true");
                                response.close();
                                // Runs on the OkHttp callback thread, not the UI thread, so the
                                // caller must switch threads before touching views.
                                onConnectionFinishCallback.onSuccess();
                            } else {
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                                response.close();
                                onConnectionFinishCallback.onFailure();
                            }
                        } catch (JSONException | IOException e) {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", e.getMessage(), "false");
                            response.close();
                            onConnectionFinishCallback.onFailure();
                        }
                    } else {
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response body is null", "false");
                        response.close();
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response code is not 200: " + response.code(), "false");
                    response.close();
                    // Unlike pairing-start, a failed pairing-pair does not try other ports; the
                    // caller receives onFailure directly.
                    onConnectionFinishCallback.onFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // A failed pair request ends the whole connection attempt with no retry.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "request failed", "false");
                onConnectionFinishCallback.onFailure();
            }
        });
    }

    // Looks up a key without regard to case; returns null if absent
    private static Object getValFromJsonIgnoreCase(JSONObject jsonObject, String key) throws JSONException {
        // Throwing on a null object lets chained lookups such as ITEM then PAIRING_REQ_TOKEN turn
        // a missing parent into a JSONException that the callers already catch.
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String existingKey = iterator.next();
                // The first key returned by keys() that matches ignoring case wins, so STATUS,
                // Status and status all match.
                if (existingKey.equalsIgnoreCase(key)) {
                    return jsonObject.get(existingKey);
                }
            }
        } else {
            throw new JSONException("Main object was null");
        }
        return null;
    }

    private JSONObject getPairingPairPayload(final int pairingReqToken, final String pinCode) {
        JSONObject payloadJSON = new JSONObject();
        try {
            payloadJSON.put("_url", "/pairing/pair");
            payloadJSON.put("DEVICE_ID", "AndroidRemote");
            payloadJSON.put("DEVICE_NAME", "AndroidRemote Vizio");
            // CHALLENGE_TYPE 1 is sent together with the PIN as RESPONSE_VALUE.
            payloadJSON.put("CHALLENGE_TYPE", 1);
            payloadJSON.put("PAIRING_REQ_TOKEN", pairingReqToken);
            payloadJSON.put("RESPONSE_VALUE", pinCode);
        } catch (JSONException e) {
            // The JSONException is only printed, and the payload is returned with whatever fields
            // were set before it.
            e.printStackTrace();
        }
        return payloadJSON;
    }

    private JSONObject getPairingStartPayload() {
        JSONObject payloadJSON = new JSONObject();
        try {
            payloadJSON.put("_url", "/pairing/start");
            payloadJSON.put("DEVICE_ID", "AndroidRemote");
            payloadJSON.put("DEVICE_NAME", "AndroidRemote Vizio");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payloadJSON;
    }

    private String getUrl(String urlPart) {
        // Builds the address from https, the host, a colon, the current port, a slash and urlPart;
        // with port 9000 and pairing/start the path part is 9000/pairing/start after the host.
        return "https://" + this.host + ":" + this.port + "/" + urlPart;
    }

    private void navToPinRequestFragment() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The remote type is set before navigating so the pairing screen knows which
                // device flow it is serving.
                orchestrator.setRemoteType(RemoteType.VIZIO.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    public void sendCommand(final int codeSet, final int code) {
        final Bundle params = new Bundle();
        // Logs the port index left by pairing, such as 0 if the first port answered.
        params.putString("try_number", String.valueOf(portCounter));
        // Without a token no request is built; the connection is marked lost and only a log event
        // is written.
        if (this.authToken == null) {
            this.isConnected = false;
            EventsHelper.saveLogEvent(this.firebaseAnalytics, params, "send_key_event", "authToken is null. disconnecting...", "false");
            return;
        }
        String url = this.getUrl("key_command/");
        String payload = getCommandPayload(codeSet, code);
        OkHttpClient.Builder client = getUnsafeOkHttpClient();

        RequestBody body = RequestBody.Companion.create(payload, JSON);
        Request.Builder builder = new Request.Builder().url(url).put(body);
        // The token from pairing authorises each key command.
        builder.addHeader("AUTH", this.authToken);

        client.build().newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // Any HTTP response, whatever its code, is logged with true; the code itself is
                // kept in params so the event still shows it.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // A failed key press is only logged; nothing retries it or tells the caller.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key", "false");
            }
        });

    }

    private String getCommandPayload(int codeset, int code) {
        JSONObject payload = new JSONObject();
        try {
            JSONObject obj = new JSONObject();
            obj.put("CODESET", codeset);
            obj.put("CODE", code);
            obj.put("ACTION", "KEYPRESS");

            payload.put("_url", "/key_command/");
            // For codeset 3 and code 0 the body is a _url of /key_command/ with a KEYLIST holding
            // one object: CODESET 3, CODE 0, ACTION KEYPRESS.
            payload.put("KEYLIST", new JSONArray(new JSONObject[]{obj}));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    public void launchApp(int namespace, String appId, String message) {
        final Bundle params = new Bundle();
        params.putString("try_number", String.valueOf(portCounter));
        // Same guard as sendCommand: no token means no request, a false connection flag and a
        // logged event.
        if (this.authToken == null) {
            this.isConnected = false;
            EventsHelper.saveLogEvent(this.firebaseAnalytics, params, "launch_app_event", "authToken is null. disconnecting...", "false");
            return;
        }
        String url = this.getUrl("app/launch/");
        String payload = getLaunchAppPayload(namespace, appId, message);
        OkHttpClient.Builder client = getUnsafeOkHttpClient();

        RequestBody body = RequestBody.Companion.create(payload, JSON);
        Request.Builder builder = new Request.Builder().url(url).put(body);
        // The launch request carries the same AUTH token as key commands.
        builder.addHeader("AUTH", this.authToken);

        client.build().newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // As with key commands, any HTTP response counts as sent and only the response
                // code in params tells them apart.
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "launch_app_event", "success launching app", "true");
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "launch_app_event", "failed launching app", "false");
            }
        });
    }

    private String getLaunchAppPayload(int namespace, String appId, String message) {
        JSONObject payload = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            // APP_ID, NAME_SPACE and MESSAGE are nested inside VALUE rather than placed at the top
            // level of the body.
            value.put("APP_ID", appId);
            value.put("NAME_SPACE", namespace);
            value.put("MESSAGE", message);
            // The _url here has no trailing slash, while the request path built in launchApp ends
            // with one.
            payload.put("_url", "/app/launch");
            payload.put("VALUE", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Reflects only a finished pairing and the token checks in sendCommand and launchApp; no
     * request here contacts the TV.
     */
    public boolean isConnected() {
        return this.isConnected;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The pairing screen calls onPairingCompleted on this listener with the PIN, which starts the
     * pairing-pair request.
     */
    public CustomizedPairingFragment.Listener getPairingListener() {
        return this.pairingListener;
    }

    // Builds a client that accepts the TV's self-signed certificate
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                        }

                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return new java.security.cert.X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // A new builder is made on every call, so each request gets its own client.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder;
        } catch (Exception e) {
            // Any failure while setting up the SSL context is rethrown unchecked, so the request
            // methods declare no checked exception for it.
            throw new RuntimeException(e);
        }
    }
}
