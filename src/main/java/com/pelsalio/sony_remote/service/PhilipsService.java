/*
 * Finds a networked remote-control server's API version and transport, pairs with it by PIN when
 * it uses digest authentication, and then posts key presses to it. init starts probes of the /1,
 * /5 and /6 system URLs on port 1925. After the last probe, the scan callback either reports
 * failure or calls connectRemote. connectRemote succeeds at once for plain HTTP servers or after a
 * granted pairing; otherwise it chains pair request, PIN entry on the pairing screen and pair
 * grant through asynchronous OkHttp callbacks. Mutable fields (apiv, protocol, port, user, pass,
 * pairing state) carry each step's results to the next, and each network step's outcome is logged
 * to Firebase Analytics through EventsHelper.
 */
package com.pelsalio.sony_remote.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pelsalio.sony_remote.ICallback;
import com.pelsalio.sony_remote.Orchestrator;
import com.pelsalio.sony_remote.R;
import com.pelsalio.sony_remote.common.EventsHelper;
import com.pelsalio.sony_remote.common.HexHelper;
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.ui.connect.CustomizedPairingFragment;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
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

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds connection state for one host; the constructor requires a Context that is both an Activity
 * and an Orchestrator, since it is cast to each.
 */
public class PhilipsService {

    private static final String DEFAULT_PROTOCOL = "http://";
    private static final String SECURED_PROTOCOL = "https://";
    /**
     * Plain-HTTP port used for every API probe and for servers that do not report
     * digest_auth_pairing; 1926 with https is chosen when they do.
     */
    private static final String DEFAULT_PORT = "1925";
    private static final String SECURED_PORT = "1926";
    private static final String INPUT_KEY_PATH = "input/key";
    private static final String PAIR_REQUEST_PATH = "pair/request";
    private static final String PAIR_GRANT_PATH = "pair/grant";
    /**
     * 62-character alphabet that createRandomDeviceId draws from, so a 16-character id has 62^16
     * possible values.
     */
    private static final String DEVICE_ID_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String secret_key = "REPLACE_WITH_BASE64_SECRET_KEY";
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * One static generator shared by every instance, used only to build device ids.
     */
    private static SecureRandom rnd = new SecureRandom();

    private String host;
    private Context context;
    private Orchestrator orchestrator;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Probe order for the API scan; apiScanCounter indexes into it and reaching its length (3)
     * ends the scan.
     */
    private int apiVersions[] = new int[]{1, 5, 6};
    private boolean isConnected = false;
    private boolean isPairingGranted = false;
    /**
     * Shared by findApiVersion, which advances it, and continueApiScan, which compares it with
     * apiVersions.length and resets it to 0 once the scan ends.
     */
    private int apiScanCounter = 0;
    /**
     * Stays null until a probe succeeds; init uses null here to decide whether to scan or go
     * straight to connectRemote.
     */
    private String apiv;
    private String port;
    private String protocol;
    /**
     * Digest username: the random device id set in pair, while pass becomes the auth_key from the
     * pair response, and sendCommand uses digest auth only when both are set.
     */
    private String user;
    private String pass;

    private CustomizedPairingFragment.Listener pairingListener;
    private ICallback onConnectionFinishCallback;
    private String pinCode;
    /**
     * Timestamp and device data from the pair response, saved so the PIN listener, called later
     * from the pairing screen, can build the grant request.
     */
    private String authTimestamp;
    private JSONObject dataForAuth;

    /**
     * The Orchestrator cast gives access to analytics, navigation and the remote type; the
     * listener is built once here and handed out through getPairingListener.
     */
    public PhilipsService(String host, Context context) {
        this.host = host;
        this.context = context;

        orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        pairingListener = createPairingListener();

    }

    /**
     * Receives the PIN from the pairing screen and resumes the protocol with the data stored by
     * startAuthProtocol, so it must only fire after a successful pair request.
     */
    private CustomizedPairingFragment.Listener createPairingListener() {
        return new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(final String code) {
                pinCode = code;
                try {
                    // A JSONException raised while building the grant body is reported as a
                    // connection failure; network errors are reported from pairConfirm's own
                    // callback.
                    continueAuthProtocolAfterPinInput(dataForAuth, authTimestamp, pinCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onConnectionFinishCallback.onFailure();
                }
            }

            // Cancelling leaves the flow where it is; no result reaches onConnectionFinishCallback
            // from here.
            @Override
            public void onPairingCancelled() {

            }
        };
    }

    /**
     * Reports success without network traffic when isPaired holds; otherwise it starts pairing,
     * and later async callbacks deliver the result.
     */
    private void connectRemote() {
        Bundle params = new Bundle();

        // For an http server isPaired is true without credentials, so the connection counts as
        // established right after the API scan.
        if (isPaired()) {
            params.putString("try_v", apiv);
            EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "already paired. we are connected", "true");
            isConnected = true;
            onConnectionFinishCallback.onSuccess();
        } else {
            isConnected = false;
            try {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", "start pairing", "true");
                pair();
            } catch (JSONException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "open_connect_event", e.getMessage(), "false");
                onConnectionFinishCallback.onFailure();
            }
        }
    }

    /**
     * Stores the callback in a field, so later async steps report to the callback of the most
     * recent init call; when the scan has already run and the connection is up, nothing happens
     * and the callback is not invoked.
     */
    public void init(final ICallback onConnectionFinishCallback) {
        this.onConnectionFinishCallback = onConnectionFinishCallback;

        if (apiv == null) {
            // The same callback object drives every probe, so the scan continues from
            // apiScanCounter instead of restarting.
            findApiVersion(getApiFoundCallback(onConnectionFinishCallback));
        } else if (!isConnected) {
            connectRemote();
        }
    }

    /**
     * Wraps the caller's callback so that success and failure of a single probe both just move on
     * to the next probe.
     */
    private ICallback getApiFoundCallback(final ICallback onConnectionFinishCallback) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                continueApiScan();
            }

            @Override
            public void onFailure() {
                continueApiScan();
            }

            // All three versions are probed even after a hit, and a later failure leaves earlier
            // values untouched. For example, /1 fails, /5 succeeds, /6 fails: apiv stays "5" and
            // connectRemote runs; if /6 had also succeeded its values would overwrite those from
            // /5.
            private void continueApiScan() {
                if (apiScanCounter >= apiVersions.length) {
                    // Resetting lets a later init rescan from the first version.
                    apiScanCounter = 0;
                    if (apiv == null) {
                        onConnectionFinishCallback.onFailure();
                    } else {
                        connectRemote();
                    }
                } else {
                    findApiVersion(this);
                }
            }
        };
    }


    /**
     * Fire-and-forget: the result only goes to analytics and nobody is called back. The URL uses
     * the apiv, protocol and port set by the scan, so this should run after init has succeeded.
     */
    public void sendCommand(String key) {
        final Bundle params = new Bundle();
        params.putString("try_v", apiv);

        String runCommandUrl = getRunCommandUrl(protocol, port, INPUT_KEY_PATH);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client;
        // Credentials exist once pairing has reached the pair response, so https servers get
        // digest auth; plain http servers never set them and use a bare client.
        if (user != null && pass != null) {
            client = getHTTPClient(true).build();
        } else {
            client = getHTTPClient(false).build();
        }

        // The body is a single-field object such as {"key":"VolumeUp"}.
        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        client.newCall(new Request.Builder()
                .url(runCommandUrl)
                .post(body)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "failed sending key", "false");
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_key_event", "success sending key", "true");
                // Closing releases the connection; the body is never read.
                response.close();
            }
        });
    }



    @NonNull
    private String getRunCommandUrl(String protocol, String port, String path) {
        return protocol + host + ":" + port + "/" + apiv + "/" + path;
    }


    /**
     * Starts pairing by sending scope and device details; the generated device id doubles as the
     * digest username for every later authenticated request.
     */
    private void pair() throws JSONException {


        JSONObject authSlt = new JSONObject();
        // getDeviceSpecJson reads application_id and device_id from this object, so both keys must
        // be present before it is called.
        authSlt.put("application_id", "app.id");
        authSlt.put("device_id", createRandomDeviceId());
        user = authSlt.getString("device_id");

        JSONObject dataforAuth = new JSONObject();
        String[] scope = {"read", "write", "control"};
        dataforAuth.put("scope", new JSONArray(scope));
        dataforAuth.put("device", getDeviceSpecJson(authSlt));

        // Returns immediately; the outcome arrives in pairRequest's callback.
        pairRequest(dataforAuth);
    }


    /**
     * Draws 16 characters independently from DEVICE_ID_CHARACTERS; each pair call creates a new
     * id.
     */
    private String createRandomDeviceId() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++)
            sb.append(DEVICE_ID_CHARACTERS.charAt(rnd.nextInt(DEVICE_ID_CHARACTERS.length())));
        return sb.toString();
    }


    /**
     * Posts to pair/request over https on port 1926 without credentials, because the digest
     * password only comes back in this response.
     */
    private void pairRequest(final JSONObject dataforAuth) {
        final Bundle params = new Bundle();
        params.putString("try_v", apiv);
        String runCommandUrl = getRunCommandUrl(SECURED_PROTOCOL, SECURED_PORT, PAIR_REQUEST_PATH);
        OkHttpClient client = getUnsafeOkHttpClient().build();
        RequestBody body = RequestBody.create(dataforAuth.toString(), JSON);
        client.newCall(new Request.Builder()
                .url(runCommandUrl)
                .post(body)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                // Success needs both HTTP 200 and an error_id of "SUCCESS" in any letter case; a
                // missing error_id throws JSONException and falls to the failure branch. Every
                // branch closes the response.
                if (response.code() == 200) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            String responseString = responseBody.string();
                            JSONObject jsonObject = new JSONObject(responseString);
                            String responseStatusString = jsonObject.getString("error_id");
                            if ("SUCCESS".equalsIgnoreCase(responseStatusString)) {
                                response.close();
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "done pairing, starting auth", "true");
                                // Runs on OkHttp's callback thread, so startAuthProtocol switches
                                // to the UI thread before navigating.
                                startAuthProtocol(jsonObject, dataforAuth);
                            } else {
                                response.close();
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "responseStatusString is not SUCCESS: " + responseStatusString, "false");
                                onConnectionFinishCallback.onFailure();
                            }
                        } catch (JSONException | IOException e) {
                            response.close();
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", e.getMessage(), "false");
                            onConnectionFinishCallback.onFailure();
                        }
                    } else {
                        response.close();
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response body is null", "false");
                        onConnectionFinishCallback.onFailure();
                    }
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_start_event", "response code is not 200: " + response.code(), "false");
                    response.close();
                    onConnectionFinishCallback.onFailure();
                }
            }
        });

    }


    /**
     * Stores auth_key as the digest password and keeps the timestamp and request data for the PIN
     * step, then shows the pairing screen; the flow waits there until the listener receives a PIN.
     */
    private void startAuthProtocol(JSONObject jsonObject, JSONObject dataforAuth) throws JSONException {
        String timestamp = jsonObject.getString("timestamp");
        pass = jsonObject.getString("auth_key");

        JSONObject device = dataforAuth.getJSONObject("device");
        // The auth_key is put into the device object in place, and that same object is kept in
        // dataForAuth.
        device.put("auth_key", jsonObject.getString("auth_key"));
        dataforAuth.put("device", device);
        this.dataForAuth = dataforAuth;
        this.authTimestamp = timestamp;
        navToPinRequestFragment();
    }


    /**
     * Combines the stored request data with the signed PIN into a grant request and sends it.
     */
    private void continueAuthProtocolAfterPinInput(JSONObject dataforAuth, String timestamp, String pinString) throws JSONException {
        pairConfirm(getGrantRequestJsonObject(dataforAuth, getAuthJsonObject(timestamp, pinString)));
    }

    /**
     * Builds {"auth": {...}, "device": {...}}; the device part is rebuilt from dataforAuth rather
     * than copied.
     */
    private JSONObject getGrantRequestJsonObject(JSONObject dataforAuth, JSONObject authJsonObject) throws JSONException {
        JSONObject dataforPairConfirm = new JSONObject();
        dataforPairConfirm.put("auth", authJsonObject);

        // dataforAuth has scope and device at its top level but not these two keys; without them
        // getDeviceSpecJson's get calls would throw and the device object would lack app_id and
        // id.
        dataforAuth.put("application_id", "app.id");
        dataforAuth.put("device_id", user);
        dataforPairConfirm.put("device", getDeviceSpecJson(dataforAuth));
        return dataforPairConfirm;
    }

    /**
     * The signature covers the server's timestamp plus the typed PIN, so the same PIN produces a
     * different signature for each pair request.
     */
    private JSONObject getAuthJsonObject(String timestamp, String pin) throws JSONException {
        JSONObject authJsonObject = new JSONObject();
        authJsonObject.put("auth_AppId", "1");
        authJsonObject.put("pin", pin);
        authJsonObject.put("auth_timestamp", timestamp);
        // Key bytes come from Base64-decoding secret_key; message bytes are the timestamp then the
        // PIN, in the platform default charset.
        authJsonObject.put("auth_signature", createSignature(getDecodeString(secret_key.getBytes()), timestamp.getBytes(), pin.getBytes()));
        return authJsonObject;
    }

    /**
     * Uses java.util.Base64 from API 26 (O) on and android.util.Base64 below, where the java.util
     * class is unavailable.
     */
    private byte[] getDecodeString(byte[] decodeString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(decodeString);
        } else {
            return android.util.Base64.decode(decodeString, android.util.Base64.DEFAULT);
        }
    }

    /**
     * Concatenates timestamp and PIN without a separator, HMAC-SHA1s them, and Base64-encodes the
     * lowercase hex text of the digest. The 20-byte digest gives 40 hex characters, which encode
     * to 56 Base64 characters.
     */
    private String createSignature(byte[] keyBytes, byte[] timestamp, byte[] pincode_Final) {
        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        try {
            bOutput.write(timestamp);
            bOutput.write(pincode_Final);
        } catch (IOException e) {
            // A ByteArrayOutputStream keeps bytes in memory, so this catch only satisfies the
            // checked signature of write.
            e.printStackTrace();
        }
        byte[] byteArray = bOutput.toByteArray();

        String hmacDigest = calculateMessageSignature(byteArray, keyBytes);

        // Base64 is applied to the hex string's bytes, not to the raw HMAC bytes.
        return new String(getEncodeString(hmacDigest));
    }

    /**
     * NO_WRAP on older APIs matches the java.util encoder, which adds no line breaks, so both
     * paths produce the same string.
     */
    private byte[] getEncodeString(String hmacDigest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encode(hmacDigest.getBytes());
        } else {
            return android.util.Base64.encode(hmacDigest.getBytes(), android.util.Base64.NO_WRAP);
        }
    }

    /**
     * Returns the HMAC-SHA1 of message as a lowercase hex string; algorithm or key errors are only
     * printed, leaving rawHmac null.
     */
    private String calculateMessageSignature(byte[] message, byte[] signateKey) {
        String digest;
        SecretKeySpec sk = new SecretKeySpec(signateKey, "HmacSHA1");
        byte[] rawHmac = null;
        try {
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            rawHmac = mac.doFinal(message);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            // If the commons-codec encoder throws an Exception, HexHelper produces the hex string
            // instead.
            digest = Hex.encodeHexString(rawHmac);
        } catch (Exception e) {
            digest = HexHelper.encodeHexString(rawHmac);
        }
        return digest;
    }


    /**
     * Builds the fixed device descriptor plus app_id and id copied from the given object; a
     * missing key is caught below and yields an object without the remaining fields.
     */
    private JSONObject getDeviceSpecJson(JSONObject authSlt) {
        JSONObject jsonObjectDevice = new JSONObject();
        try {
            jsonObjectDevice.put("device_name", "heliotrope");
            jsonObjectDevice.put("device_os", "Android");
            jsonObjectDevice.put("app_name", "RCRemote");
            jsonObjectDevice.put("type", "native");
            jsonObjectDevice.put("app_id", authSlt.get("application_id"));
            jsonObjectDevice.put("id", authSlt.get("device_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectDevice;
    }


    /**
     * Posts the signed grant over https on port 1926 with digest auth built from the device id and
     * auth_key; only HTTP 200 counts as paired.
     */
    private void pairConfirm(JSONObject jsonObjectpairconfirm) {
        final Bundle params = new Bundle();
        String runCommandUrl = getRunCommandUrl(SECURED_PROTOCOL, SECURED_PORT, PAIR_GRANT_PATH);
        OkHttpClient client = getHTTPClient(true).build();
        RequestBody body = RequestBody.create(jsonObjectpairconfirm.toString(), JSON);
        client.newCall(new Request.Builder()
                .url(runCommandUrl)
                .post(body)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                isConnected = false;
                call.cancel();
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", e.getMessage(), "false");
                onConnectionFinishCallback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                if (response.code() == 200) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "done pairing, and we are connected", "true");
                    isConnected = true;
                    // Together with user and pass, this flag makes isPaired true, so a later
                    // connectRemote skips pairing.
                    isPairingGranted = true;
                    response.close();
                    onConnectionFinishCallback.onSuccess();
                } else {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "pairing_pair_event", "response code is not 200: " + response.code(), "false");
                    response.close();
                    onConnectionFinishCallback.onFailure();
                }
            }
        });
    }


    /**
     * Authenticated clients use the builder from getUnsafeOkHttpClient plus digest auth;
     * unauthenticated ones get a default builder.
     */
    private OkHttpClient.Builder getHTTPClient(boolean needAuth) {
        if (needAuth) {
            // create an authenticating okHttpClient instance.
            final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(user, pass));

            // Create an authentication cache that helps to avoid useless authentication challenges
            final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            // The decorator and the interceptor share authCache, so after one digest challenge
            // later requests on the same client can reuse the cached authenticator; each call
            // creates a new map, so nothing is shared between clients.
            return getUnsafeOkHttpClient().
                    authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache));
        } else {
            return new OkHttpClient.Builder();
        }
    }

    /**
     * Returns a builder whose TLS setup accepts the server's certificate and host name for the
     * https pairing and authenticated requests; setup failures are rethrown unchecked.
     */
    private static OkHttpClient.Builder getUnsafeOkHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * OkHttp callbacks run off the main thread, so the remote type and navigation are set through
     * runOnUiThread.
     */
    private void navToPinRequestFragment() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                orchestrator.setRemoteType(RemoteType.PHILIPS.getValue());
                orchestrator.getNavigation().navigate(R.id.nav_pairing);
            }
        });
    }

    /**
     * Plain HTTP servers count as paired with no checks; for https, the device id, auth_key and a
     * granted pairing are all needed.
     */
    private boolean isPaired() {
        return !SECURED_PROTOCOL.equals(protocol) || user != null && pass != null && isPairingGranted;
    }


    /**
     * Finds the accepted protocol version (e.g. 1), communication protocol (http/https) and port number of the SERVER.
     *
     * @apiDoc http://[DEVICE_IP]:1925/[API_VERSION]/system
     */
    private void findApiVersion(final ICallback onApiFoundCallback) {
        // Each call consumes one entry of apiVersions; once they are exhausted it reports failure
        // without a request.
        if (apiScanCounter < apiVersions.length) {
            int currentApiVersion = apiVersions[apiScanCounter++];
            // Probes are always plain HTTP on port 1925, whatever transport the server later
            // reports.
            String urlWithoutProtocol = ":" + DEFAULT_PORT + "/" + currentApiVersion + "/" + "system";
            tryGetPortProtocolFromURLResponse(DEFAULT_PROTOCOL + this.host + urlWithoutProtocol,
                    onApiFoundCallback, currentApiVersion);
        } else {
            onApiFoundCallback.onFailure();
        }
    }

    private void tryGetPortProtocolFromURLResponse(String urlPath, final ICallback onApiFoundCallback, final int currentApiVersion) {
        final Bundle params = new Bundle();
        // Logged after the increment, so the first probe reports try number 1.
        params.putString("try_number", String.valueOf(apiScanCounter));
        getHTTPClient(false).build().newCall(new Request.Builder().url(urlPath).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        call.cancel();
                        EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                        onApiFoundCallback.onFailure();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        params.putString("response_code", String.valueOf(response.code()));
                        if (response.code() == 200) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body.string());
                                    // When the server reports its version, Major replaces the
                                    // probed number, so probing /1 and reading Major 6 makes apiv
                                    // "6"; otherwise the probed number is kept with HTTP on 1925.
                                    if (jsonObject.has("api_version")) {
                                        JSONObject major = jsonObject.getJSONObject("api_version");
                                        apiv = String.valueOf(major.get("Major"));
                                        determinePortAndProtocolFromRes(jsonObject);
                                    } else {
                                        apiv = String.valueOf(currentApiVersion);
                                        protocol = DEFAULT_PROTOCOL;
                                        port = DEFAULT_PORT;
                                    }
                                    // Fields are set before success is signalled, so
                                    // continueApiScan and connectRemote read the updated values.
                                    response.close();
                                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "got init settings on try: " + apiScanCounter, "true");
                                    onApiFoundCallback.onSuccess();
                                } catch (JSONException | IOException e) {
                                    EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", e.getMessage(), "false");
                                    response.close();
                                    onApiFoundCallback.onFailure();
                                }
                            } else {
                                response.close();
                                EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response body is null", "false");
                                onApiFoundCallback.onFailure();
                            }
                        } else {
                            EventsHelper.saveLogEvent(firebaseAnalytics, params, "init_settings_event", "response code is not 200: " + response.code(), "false");
                            response.close();
                            onApiFoundCallback.onFailure();
                        }
                    }
                });
    }


    /**
     * Determines the protocol and port for the server connection based on the JSON response from the server.
     *
     * @param jsonObject The server response as a JSONObject instance.
     * @throws JSONException
     */
    private void determinePortAndProtocolFromRes(JSONObject jsonObject)
            throws JSONException {
        // Defaults first, so any missing level of featuring.systemfeatures.pairing_type leaves
        // http on 1925.
        protocol = DEFAULT_PROTOCOL;
        port = DEFAULT_PORT;
        if (jsonObject.has("featuring")) {
            JSONObject featuring = jsonObject.getJSONObject("featuring");
            if (featuring.has("systemfeatures")) {
                JSONObject systemfeatures = featuring.getJSONObject("systemfeatures");
                // Only a pairing_type of digest_auth_pairing, in any letter case, switches to
                // https on 1926, which makes isPaired require pairing.
                if (systemfeatures.has("pairing_type") && "digest_auth_pairing".equalsIgnoreCase(systemfeatures.getString("pairing_type"))) {
                    protocol = SECURED_PROTOCOL;
                    port = SECURED_PORT;
                }
            }
        }
    }

    /**
     * True after an http connection or a granted pairing; set false when pairing restarts or the
     * grant request fails.
     */
    public boolean isConnected() {
        return isConnected;
    }

    public String getHost() {
        return host;
    }

    /**
     * The pairing screen calls this listener to pass the PIN back into the authentication flow.
     */
    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }
}
