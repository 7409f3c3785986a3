/*
 * Robolectric tests that drive MainActivity through its own views and check where navigation
 * lands, what is saved in preferences, what toasts and dialogs appear, and what HTTP the TV
 * remotes send. TVs are MockWebServer instances made by server(), mostly on fixed ports; their
 * dispatcher answers from the shared answers map at request time, so a test fills the map before
 * the app asks and can change it between requests. Connects, pairing and key sends finish later
 * than the click that starts them, so tests wait with waitFor, which keeps idling the main looper,
 * and read traffic back with request(). Every server is listed in servers and shut down after each
 * test.
 */
package com.pelsalio.sony_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.common.Utils;
import com.pelsalio.sony_remote.model.RemoteButton;
import com.pelsalio.sony_remote.remotecontrol.VestelRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The app's features, driven from MainActivity as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;
    /**
     * The same preferences file that Utils reads in these tests; tests both assert on it and edit
     * it directly, as the reward test does with the reward timestamp.
     */
    private SharedPreferences prefs;
    /** What the TVs started by server() answer, by path; other paths get 404. */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Filled only by server(), so stop() can shut each one down; otherwise fixed ports such as
     * 1925 or 7345 would still be bound when the next test starts a server on them.
     */
    private final List<MockWebServer> servers = new ArrayList<>();
    /** The Application-URL header that servers send; null sends the server's own /apps/ address. */
    private String applicationUrl;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so each test begins on a
        // fresh home screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
    }

    @After
    public void stop() throws Exception {
        for (MockWebServer server : servers) server.shutdown();
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted work such as toasts
     * and navigation can run, then sleeps 20 ms to give background work time. The final check
     * fails the test on timeout, and because it evaluates done once more, a condition that turns
     * true right at the deadline still passes.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling here lets navigation or view changes posted by the click take effect before the
        // caller asserts on destination().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int destination() {
        return activity.getNavigation().getCurrentDestination().getId();
    }

    /**
     * Returns the root view of the fragment the nav host currently shows. Call it again after any
     * navigation, because a view taken earlier belongs to the previous screen.
     */
    private View screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().getView();
    }

    /**
     * Port 0 lets MockWebServer pick a free port, as connectVestel does; the fixed ports are the
     * ones the app itself dials for each TV brand.
     */
    private MockWebServer server(int port, boolean https) throws Exception {
        MockWebServer server = new MockWebServer();
        if (https) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        }
        server.start(port);
        // Read once here: getPort() waits on shutdown()'s lock, so a late answer must not call it.
        String apps = "http://127.0.0.1:" + server.getPort() + "/apps/";
        // answers and applicationUrl are read on every request rather than copied, so the Philips
        // test can swap the pairing answer between two connect attempts.
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest request) {
                String body = answers.get(request.getPath());
                // For example, with answers holding "/dd.xml", GET /dd.xml returns 200 with that
                // body and an Application-URL header, while any path not in the map returns 404
                // without the header.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body)
                        .addHeader("Application-URL", applicationUrl == null ? apps : applicationUrl);
            }
        });
        servers.add(server);
        return server;
    }

    /**
     * takeRequest hands back requests in arrival order and removes them, so requests to other
     * paths are skipped and lost to later calls. Each wait is up to 5 seconds, and the loop only
     * ends when a wait comes back empty or the path matches.
     */
    private static RecordedRequest request(MockWebServer server, String path) throws Exception {
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(request.getPath())) return request;
        }
        throw new AssertionError("no request to " + path);
    }

    /**
     * Choosing a smart remote moves the app to the connect screen. The helper types the loopback
     * address so the app reaches the mock servers, and it returns right after the click without
     * waiting; callers wait on a destination or a toast.
     */
    private void connectTo(String remote) {
        chooseRemote(remote);
        waitFor(() -> destination() == R.id.nav_connect);
        ((EditText) screen().findViewById(R.id.tv_address)).setText("127.0.0.1");
        screen().findViewById(R.id.connect_button).performClick();
    }

    /** Connects to a Vizio TV that starts pairing and answers the PIN with pairAnswer. */
    private MockWebServer vizioAtPinScreen(String pairAnswer) throws Exception {
        // Vizio is reached over HTTPS on port 7345. Answers are put in place before connecting
        // because the app requests pairing as soon as it connects.
        MockWebServer vizio = server(7345, true);
        // The PAIRING_REQ_TOKEN of 7 given here is the one the PIN request must echo back, as the
        // Vizio pairing test checks.
        answers.put("/pairing/start", "{\"STATUS\":{\"RESULT\":\"SUCCESS\"},\"ITEM\":{\"PAIRING_REQ_TOKEN\":7}}");
        answers.put("/pairing/pair", pairAnswer);
        connectTo("Vizio Smart TV");
        waitFor(() -> destination() == R.id.nav_pairing);
        return vizio;
    }

    /**
     * Matches buttons by their label and clicks every match. A missing key fails silently, and the
     * looper is not idled here, so callers confirm the press through request().
     */
    private void press(String key) {
        ViewGroup buttons = screen().findViewById(R.id.remote_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (key.equals(((Button) buttons.getChildAt(i)).getText().toString())) buttons.getChildAt(i).performClick();
        }
    }

    private void enterPin(String pin) {
        ((EditText) screen().findViewById(R.id.pairing_pin)).setText(pin);
        screen().findViewById(R.id.pairing_ok).performClick();
    }

    /**
     * ShadowToast keeps only the latest toast, so an earlier failure toast would already satisfy
     * this wait. That is why the Philips test calls ShadowToast.reset() before waiting a second
     * time.
     */
    private void waitForFailureToast() {
        waitFor(() -> activity.getString(R.string.connect_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void chooseRemote(String name) {
        click(R.id.btn_layout_choose_remote);
        ListView list = screen().findViewById(R.id.remotes_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched with equals against the display name, so this relies on the list
            // holding plain Strings. The position is also passed as the row id.
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(list, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerRowsNavigateAndHighlight() {
        click(R.id.menu_contact);
        assertEquals(R.id.nav_contact_us, destination());
        // The selected row's background is created from the pressed drawable, while the other rows
        // keep the plain one.
        assertEquals(shadowOf(activity.findViewById(R.id.menu_contact).getBackground()).getCreatedFromResId(), R.drawable.bg_menu_item_pressed);
        assertEquals(shadowOf(activity.findViewById(R.id.menu_home).getBackground()).getCreatedFromResId(), R.drawable.bg_menu_item);
        click(R.id.menu_home);
        assertEquals(R.id.nav_home, destination());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        click(R.id.btn_layout_remote_not_working);
        assertEquals(R.id.nav_not_working, destination());
        activity.getNavigation().navigate(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btn_layout_no_ads);
        assertEquals(R.id.nav_ads_free, destination());
    }

    @Test
    public void noAdsOffersTheProductAndBuyLeavesTheAppWithAds() {
        click(R.id.btn_layout_no_ads);
        String sku = MainActivity.NOADS_LIFETIME_PURCHASE_SKU_ID;
        // The billing stub describes each product with its id as title and a price of 1.00 USD, so
        // the screen shows title and price joined by a space.
        assertEquals(sku + " 1.00 USD", ((TextView) screen().findViewById(R.id.ads_free_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_button).getVisibility());
        // The billing stub answers a purchase with BILLING_UNAVAILABLE, so the app stays
        // ad-supported and remains on the ads-free screen.
        click(R.id.buy_button);
        assertFalse(activity.isAdsFree());
        assertFalse(Utils.getAdsFreeDevice(prefs));
        assertEquals(R.id.nav_ads_free, destination());
    }

    @Test
    public void vibrateSwitchIsSavedAndRemoteButtonsVibrate() {
        click(R.id.menu_vibrate);
        assertTrue(prefs.getBoolean("ENABLE_VIBRATE", false));
        assertTrue(((Switch) activity.findViewById(R.id.switch_vibrate_id)).isChecked());
        chooseRemote("Vestel Smart TV");
        waitFor(() -> destination() == R.id.nav_connect);
        // Backing out of the connect screen after choosing Vestel lands on the remote screen,
        // where the key grid is.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_remote, destination());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancelling first clears any earlier vibration, so isVibrating below reflects only the
        // button click.
        vibrator.cancel();
        ((GridLayout) screen().findViewById(R.id.remote_buttons)).getChildAt(0).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());
        click(R.id.menu_vibrate);
        assertFalse(prefs.getBoolean("ENABLE_VIBRATE", true));
    }

    @Test
    public void smartSwitchOpensConnectAndTurnsOffConnection() throws Exception {
        click(R.id.menu_smart_state);
        assertEquals(R.id.nav_connect, destination());
        // A descriptor with dial_version 2.0 connects. Handing that control to the activity is
        // what turns the smart-device switch on once home is shown.
        VestelRemote remote = connectVestel("<root><locale><dial_version>2.0</dial_version></locale></root>", true);
        activity.setRemoteControl(remote);
        activity.getNavigation().navigate(R.id.nav_home);
        assertTrue(((Switch) activity.findViewById(R.id.switch_smart_device_id)).isChecked());
        click(R.id.menu_smart_state);
        assertFalse(remote.isConnected());
        assertEquals(activity.getString(R.string.smart_device_state_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactFormChecksFieldsThenOffersVideoAndEmail() {
        click(R.id.btn_layout_contact_us);
        View form = screen();
        EditText name = form.findViewById(R.id.your_name);
        EditText email = form.findViewById(R.id.your_email);
        EditText message = form.findViewById(R.id.your_message);
        form.findViewById(R.id.post_message).performClick();
        assertEquals(activity.getString(R.string.missing_field_err), name.getError().toString());
        name.setText("Ann");
        email.setText("ann@mail");
        form.findViewById(R.id.post_message).performClick();
        assertEquals(activity.getString(R.string.invalid_email), email.getError().toString());
        email.setText("ann@mail.example");
        form.findViewById(R.id.post_message).performClick();
        assertEquals(activity.getString(R.string.missing_field_err), message.getError().toString());
        message.setText("Hello");
        form.findViewById(R.id.post_message).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The started activity is a chooser wrapping the email intent, so the address is read from
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email2 = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email2.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void rewardVideoFromDialogMakesAppAdsFreeForAWhile() {
        click(R.id.btn_layout_contact_us);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWatchVideoService().showWatchVideoDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The yes button closes the dialog and records a reward, which on its own makes the ad
        // service report the app as ads-free.
        dialog.findViewById(R.id.watch_reward_yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Utils.isAdsFreeFromRewardVideo(prefs));
        assertTrue(activity.getAdService().userHasAdsFree(false));
        // The reward time is moved back to the window length plus one second, so the elapsed time
        // exceeds REWARD_ADS_FREE_MILLIS by 1000 ms and the reward no longer counts. commit()
        // writes synchronously, so the next check reads the new value.
        prefs.edit().putLong(Utils.LAST_WATCHED_REWARD_TIMESTAMP, System.currentTimeMillis() - Utils.REWARD_ADS_FREE_MILLIS - 1000).commit();
        assertFalse(activity.getAdService().userHasAdsFree(false));
    }

    @Test
    public void purchaseMakesAppAdsFreeAndGoesHome() throws Exception {
        activity.getNavigation().navigate(R.id.nav_ads_free);
        // Only a test makes the billing stand-in paid: it hands the app a bought product.
        activity.handlePurchase(new Purchase("{\"productIds\":[\"" + MainActivity.NOADS_LIFETIME_PURCHASE_SKU_ID
                + "\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}", ""));
        assertTrue(activity.isAdsFree());
        assertTrue(Utils.getAdsFreeDevice(prefs));
        // A bought no-ads product marks both the activity and the stored device flag as ads-free,
        // and navigates home.
        assertEquals(R.id.nav_home, destination());
    }

    @Test
    public void chooseRemoteSetsItAndSmartRemoteAsksToConnect() {
        chooseRemote("Vestel Smart TV");
        // The remote type is identified by its value "vestel", which also names the remote's image
        // under remotes/.
        assertEquals("vestel", activity.getRemoteType().getValue());
        assertEquals("remotes/vestel.png", activity.getRemoteImageFileName());
        waitFor(() -> destination() == R.id.nav_connect);
    }

    @Test
    public void connectNeedsAnAddressAndAKnownRemoteType() {
        click(R.id.menu_smart_state);
        screen().findViewById(R.id.connect_button).performClick();
        assertNotNull(((EditText) screen().findViewById(R.id.tv_address)).getError());
        assertNull(activity.getRemoteControl());
        // "VIZIO" is accepted and maps to RemoteType.VIZIO, while "lg" matches no type and leaves
        // it null.
        activity.setRemoteType("VIZIO");
        assertEquals(RemoteType.VIZIO, activity.getRemoteType());
        activity.setRemoteType("lg");
        assertNull(activity.getRemoteType());
        ((EditText) screen().findViewById(R.id.tv_address)).setText("127.0.0.1");
        // With an address but no known remote type, connecting shows connect_failed on the screen
        // and creates no control.
        screen().findViewById(R.id.connect_button).performClick();
        assertEquals(activity.getString(R.string.connect_failed), ((TextView) screen().findViewById(R.id.connect_status)).getText().toString());
        assertNull(activity.getRemoteControl());
    }

    @Test
    public void vestelConnectsAndRemoteKeysReachTheTv() throws Exception {
        // Port 56790 is where the app asks a Vestel TV for /dd.xml. Key paths come from the
        // Application-URL header, which is this server's own /apps/ address.
        MockWebServer tv = server(56790, false);
        answers.put("/dd.xml", "<root><locale><name>TV</name><dial_version>2.0</dial_version></locale></root>");
        answers.put("/apps/SmartCenter", "");
        connectTo("Vestel Smart TV");
        waitFor(() -> destination() == R.id.nav_remote);
        assertTrue(activity.getRemoteControl().isConnected());
        assertEquals(activity.getString(R.string.device_connected), activity.getToolbarTitle().getText().toString());
        assertEquals("/dd.xml", tv.takeRequest().getPath());
        ((ViewGroup) screen().findViewById(R.id.remote_buttons)).getChildAt(0).performClick();
        // With dial_version 2.0 the key XML uses single quotes, and the first grid button sends
        // code 1012 to /apps/SmartCenter.
        assertEquals("<?xml version='1.0' ?><remote><key code='1012'/></remote>", request(tv, "/apps/SmartCenter").getBody().readUtf8());
    }

    @Test
    public void philipsFindsItsApiThenSendsKeys() throws Exception {
        MockWebServer philips = server(1925, false);
        // The /1/system answer reports API major version 6, so keys go to /6/input/key. VOLUME_UP
        // is sent as VolumeUp.
        answers.put("/1/system", "{\"api_version\":{\"Major\":6}}");
        answers.put("/6/input/key", "");
        connectTo("Philips Smart TV");
        waitFor(() -> destination() == R.id.nav_remote);
        press("VOLUME_UP");
        assertEquals("{\"key\":\"VolumeUp\"}", request(philips, "/6/input/key").getBody().readUtf8());
    }

    @Test
    public void philipsDigestPairingReportsRefusalsAndPairsAgainAfterAWrongPin() throws Exception {
        // The plain server on 1925 answers the system query. The system answer names
        // digest_auth_pairing, after which pairing requests go to the HTTPS server on 1926.
        server(1925, false);
        MockWebServer secured = server(1926, true);
        answers.put("/6/system", "{\"api_version\":{\"Major\":6},\"featuring\":{\"systemfeatures\":{\"pairing_type\":\"digest_auth_pairing\"}}}");
        // A CONCURRENT_PAIRING refusal must end in the failure toast. The SUCCESS answer swapped
        // in afterwards leads the second attempt to the PIN screen.
        answers.put("/6/pair/request", "{\"error_id\":\"CONCURRENT_PAIRING\"}");
        connectTo("Philips Smart TV");
        waitForFailureToast();
        answers.put("/6/pair/request", "{\"error_id\":\"SUCCESS\",\"timestamp\":\"1\",\"auth_key\":\"k\"}");
        screen().findViewById(R.id.connect_button).performClick();
        waitFor(() -> destination() == R.id.nav_pairing);
        ShadowToast.reset();
        // Before Android 8 android.util.Base64 encodes the signature, which must carry no line break.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 only while the PIN is sent, so the app takes its pre-Android-8
        // signing path, and it is restored at once. The JSON escape \n in the body would reveal a
        // line break in the signature.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        enterPin("1234");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertFalse(request(secured, "/6/pair/grant").getBody().readUtf8().contains("\\n"));
        // /6/pair/grant has no answer and gets 404, so the PIN is refused with the failure toast.
        waitForFailureToast();
        // The refused PIN granted nothing: connecting again asks the TV for a new pairing.
        Boolean[] result = new Boolean[1];
        activity.getRemoteControl().connect("127.0.0.1", activity, into(result));
        request(secured, "/6/pair/request");
        // The callback has reported neither success nor failure by the time the new pairing
        // request arrives.
        assertNull(result[0]);
    }

    @Test
    public void vizioPairsWithThePinThenSendsKeysAndLaunchesApps() throws Exception {
        // Key and launch answers are set before pairing so the requests that follow get 200.
        answers.put("/key_command/", "{}");
        answers.put("/app/launch/", "{}");
        MockWebServer vizio = vizioAtPinScreen("{\"STATUS\":{\"RESULT\":\"SUCCESS\"},\"ITEM\":{\"AUTH_TOKEN\":\"tok\"}}");
        enterPin("1234");
        waitFor(() -> destination() == R.id.nav_remote);
        // The PIN request carries the token 7 from /pairing/start next to the entered PIN. The
        // AUTH_TOKEN "tok" from this answer comes back as the AUTH header on key commands.
        assertTrue(request(vizio, "/pairing/pair").getBody().readUtf8().contains("\"PAIRING_REQ_TOKEN\":7,\"RESPONSE_VALUE\":\"1234\""));
        press("VOLUME_UP");
        RecordedRequest key = request(vizio, "/key_command/");
        assertEquals("tok", key.getHeader("AUTH"));
        // VOLUME_UP is sent as CODESET 5, CODE 1 in a KEYPRESS action, and NETFLIX is sent as an
        // app launch with NAME_SPACE 3.
        assertTrue(key.getBody().readUtf8().contains("{\"CODESET\":5,\"CODE\":1,\"ACTION\":\"KEYPRESS\"}"));
        press("NETFLIX");
        assertTrue(request(vizio, "/app/launch/").getBody().readUtf8().contains("\"NAME_SPACE\":3"));
    }

    @Test
    public void pairingFallsBackToTheControlsListenerAndARefusedPinFails() throws Exception {
        MockWebServer vizio = vizioAtPinScreen("{\"STATUS\":{\"RESULT\":\"BLOCKED\"}}");
        // A type whose remote class the control is not: the screen takes the control's own listener.
        activity.setRemoteType("sony");
        activity.getNavigation().navigate(R.id.nav_pairing);
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("0000");
        waitForFailureToast();
        assertTrue(request(vizio, "/pairing/pair").getBody().readUtf8().contains("\"RESPONSE_VALUE\":\"0000\""));
        assertFalse(activity.getRemoteControl().isConnected());
    }

    @Test
    public void vestelDialVersionPicksTheKeyFormatAndBadDescriptorsFail() throws Exception {
        VestelRemote remote = connectVestel("<root><locale><dial_version>1.7</dial_version></locale></root>", true);
        answers.put("/apps/vr/remote", "");
        assertTrue(remote.tryToTransmitButton(new RemoteButton("MENU")));
        // With dial_version 1.7, keys go to /apps/vr/remote as double-quoted XML, and MENU is sent
        // as code 1048. servers.get(0) is the one server this test has made.
        assertEquals("<?xml version=\"1.0\" ?><remote><key code=\"1048\"/></remote>", request(servers.get(0), "/apps/vr/remote").getBody().readUtf8());
        // KEYCODE_LAST_CHANNEL gets no key code in this format, so nothing is sent and the call
        // returns false.
        assertFalse(remote.tryToTransmitButton(new RemoteButton("KEYCODE_LAST_CHANNEL")));
        // A descriptor whose root is not root with a locale element fails to connect.
        connectVestel("<device><dial_version>2.0</dial_version></device>", false);
    }

    @Test
    public void vestelKeysProbeThePortsAgainWhenAReconnectTakesTheTvsPort() throws Exception {
        // An Application-URL without a port means HTTP's port 80, where this TV takes no keys.
        applicationUrl = "http://127.0.0.1/apps/";
        VestelRemote remote = connectVestel("<root/>", true);
        answers.put("/apps/vr/remote", "");
        // The probed server starts only after connecting, on port 56791, and it is where the key
        // ends up.
        MockWebServer probed = server(56791, false);
        assertTrue(remote.tryToTransmitButton(new RemoteButton("MENU")));
        // Taking the first key request here consumes it, so the second request() below can only
        // match a new probe.
        request(probed, "/apps/vr/remote");
        // Connecting again takes port 80 from Application-URL again, so the next key probes again.
        connect(remote, true);
        remote.tryToTransmitButton(new RemoteButton("MENU"));
        request(probed, "/apps/vr/remote");
    }

    private VestelRemote connectVestel(String descriptor, boolean connects) throws Exception {
        // Port 0 gives a free port, and setServiceLocation points the remote straight at this
        // server's descriptor rather than at the typed address.
        MockWebServer server = server(0, false);
        answers.put("/dd.xml", descriptor);
        VestelRemote remote = new VestelRemote();
        remote.setServiceLocation(server.url("/dd.xml").toString());
        connect(remote, connects);
        return remote;
    }

    private void connect(VestelRemote remote, boolean connects) {
        Boolean[] result = new Boolean[1];
        remote.connect("127.0.0.1", activity, into(result));
        // Waits until the callback has fired, then checks whether it reported success or failure.
        waitFor(() -> result[0] != null);
        assertEquals(connects, result[0]);
    }

    /** A connection callback that records its outcome in result[0]. */
    private static ICallback into(Boolean[] result) {
        return new ICallback() {
            public void onSuccess() {
                result[0] = true;
            }

            public void onFailure() {
                result[0] = false;
            }
        };
    }
}
