/*
 * The activity hosts the navigation drawer and fragment host, and acts as the Orchestrator that
 * fragments query for shared state: the chosen remote type, the active remote control, the parsed
 * remote list, the ad service and the billing objects. onCreate reads preferences, starts ads,
 * loads remotes and wires navigation. Each destination change then refreshes the title, header
 * background and menu highlight, retries billing setup, and asks the ad service for an
 * interstitial with a per-destination threshold. Billing starts on the first destination change,
 * and cached purchases are queried only after the connection reports OK. A completed no-ads
 * purchase saves the ads-free flag, is acknowledged and sends the user back to home.
 */
package com.pelsalio.sony_remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.pelsalio.sony_remote.common.RemoteType;
import com.pelsalio.sony_remote.common.Utils;
import com.pelsalio.sony_remote.model.RemoteMetadata;
import com.pelsalio.sony_remote.remotecontrol.IRemoteControl;
import com.pelsalio.sony_remote.service.RemoteProcessingService;
import com.pelsalio.sony_remote.service.ads.AdService;
import com.pelsalio.sony_remote.service.ads.AdServiceFactory;
import com.pelsalio.sony_remote.service.ads.ServiceType;
import com.pelsalio.sony_remote.service.ads.WatchVideoService;
import com.pelsalio.sony_remote.service.custom.ads.InternalAdsService;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements Orchestrator {

    /**
     * Written and read only through the Orchestrator accessors below; nothing else in this class
     * uses it.
     */
    private String remoteImageFileName;
    private String remoteRawFilePath;
    private DrawerLayout drawer;
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * SKU of the one-time no-ads purchase, used to filter SKU details, cached purchases and
     * purchase updates.
     */
    public static final String NOADS_LIFETIME_PURCHASE_SKU_ID = "noads.lifetime.purchase";
    private BillingClient billingClient;
    /**
     * The activity itself, kept so anonymous listeners can hand it to the ad service.
     */
    private Activity activityRef;
    private AdService adService;
    /**
     * Backend passed to the factory in configAds; nothing in this class changes it from ADMOB.
     */
    private ServiceType adServiceType = ServiceType.ADMOB;
    private AdServiceFactory adServiceFactory = new AdServiceFactory();
    private NavController navController;
    private SharedPreferences sharedpref;
    /**
     * Passed to every ad call. After onCreate it only moves from false to true: setUpBilling
     * re-reads preferences only while it is false, and handlePurchase sets it to true.
     */
    private boolean adsFree;
    private RemoteType remoteType;
    /**
     * Remote type taken from the first listed remote while no remote control is set; see
     * setSmartDeivceStateSwitches.
     */
    private RemoteType originalRemoteType;
    /**
     * Filled from string resources in onCreate and shown in the title by setTitleText.
     */
    public String CONNECT_DEVICE;
    public String DEVICE_CONNECTED;
    private ArrayList<RemoteMetadata> appRemotes;
    private IRemoteControl remoteControl;
    /**
     * Count of destination changes, passed to loadAndShowInterstitial together with the
     * per-destination threshold.
     */
    private int navNum = 0;
    private WatchVideoService watchVideoService = new WatchVideoService();
    private Switch switchConnectFromTitle;
    private TextView mTitle;
    private Switch smartDeviceSwitch;
    private Random rand = new Random();
    private LinearLayout drawerBg;
    /**
     * Asset paths under "navbgs"; setNavigationHeaderBackground picks one at random each time.
     */
    private List<String> navBgs;

    private LinearLayout menu_home_layout;
    private LinearLayout menu_choose_remote_layout;
    private LinearLayout menu_no_ads_layout;
    private LinearLayout menu_broken_layout;
    private LinearLayout menu_contact_layout;
    private LinearLayout menu_vibrate_layout;
    private LinearLayout menuSmartStateLayout;
    /**
     * Only the five navigation rows whose highlight is reset together; the vibrate and smart-state
     * rows are never highlighted.
     */
    private Set<LinearLayout> buttonsLayouts;

    private SkuDetails adsFreeVersionSku;
    /**
     * True only between a setup that finished OK and a disconnect. It gates both the
     * cached-purchase query and the rebuilding of the billing client.
     */
    private boolean canQueryPurchases = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Copied from the first remote in onCreate.
     */
    private boolean isAC = false;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    /**
     * Order matters here. Preferences are read before adsFree, and adsFree before configAds.
     * getToolbar sets mTitle before the destination listener uses it. appRemotes is filled before
     * setIsAC reads index 0. If the listener runs before fetchLayouts and configMenu,
     * setButtonPressed and setSmartDeivceStateSwitches return early through their null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityRef = this;
        this.sharedpref = getSharedPreferences("remotesAppSettings", MODE_PRIVATE);

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = getToolbar();
        // Must be known before configAds, because every ad call receives it.
        this.adsFree = Utils.getAdsFreeDevice(this.sharedpref);
        configAds();
        CONNECT_DEVICE = getResources().getString(R.string.connect_device_question);
        DEVICE_CONNECTED = getResources().getString(R.string.device_connected);
        // setIsAC reads element 0 right after, so this list needs at least one remote.
        this.appRemotes = new RemoteProcessingService(this).processRemotes();
        setIsAC();
        this.drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the drawer icons in their own colours.
        navigationView.setItemIconTintList(null);
        drawerBg = navigationView.getHeaderView(0).findViewById(R.id.drawer_bg);
        this.navBgs = Utils.listAssetFilesInFolder(this, "navbgs");
        setNavigationHeaderBackground();
        // These destinations are top-level, so the toolbar shows the drawer icon there instead of
        // an up arrow. nav_remote, nav_connect and nav_pairing are not in this set.
        this.mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home,
                R.id.nav_choose_remote,
                R.id.nav_not_working, R.id.nav_ads_free, R.id.nav_contact_us)
                .setDrawerLayout(this.drawer)
                .build();
        configNavController(toolbar, navigationView);
        fetchLayouts();
        configMenu();
    }

    /**
     * Each drawer row navigates and closes the drawer. Highlighting is done by the destination
     * listener; the home click also sets it directly.
     */
    private void configMenu() {
        menu_home_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.nav_home);
                setButtonPressed(menu_home_layout);
                drawer.closeDrawers();
            }
        });
        menu_choose_remote_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.nav_choose_remote);
                drawer.closeDrawers();
            }
        });
        menu_no_ads_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.nav_ads_free);
                drawer.closeDrawers();
            }
        });
        menu_broken_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.nav_not_working);
                drawer.closeDrawers();
            }
        });
        menu_contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.nav_contact_us);
                drawer.closeDrawers();
            }
        });
        configVibrateSwitch();
        configSmartDeviceSwitch();
    }

    private void setButtonPressed(LinearLayout pressedButton) {
        // The destination listener can call this before fetchLayouts has built the set, so a null
        // set means nothing is highlighted yet.
        if (buttonsLayouts == null) return;
        /* cancel for all buttons */
        for (LinearLayout layout : buttonsLayouts) {
            layout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_menu_item));
        }
        /* set this button pressed */
        pressedButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_menu_item_pressed));
    }

    private void fetchLayouts() {
        menu_home_layout = findViewById(R.id.menu_home);
        menu_choose_remote_layout = findViewById(R.id.menu_choose_remote);
        menu_no_ads_layout = findViewById(R.id.menu_no_ads);
        menu_broken_layout = findViewById(R.id.menu_broken);
        menu_contact_layout = findViewById(R.id.menu_contact);
        menu_vibrate_layout = findViewById(R.id.menu_vibrate);
        menuSmartStateLayout = findViewById(R.id.menu_smart_state);
        buttonsLayouts = new HashSet<LinearLayout>(Arrays.asList(menu_home_layout, menu_choose_remote_layout, menu_no_ads_layout, menu_broken_layout, menu_contact_layout));
    }

    /**
     * Starts the ad service, then prepares interstitial, native and rewarded ads, passing the
     * ads-free flag to each. getAdService calls this again if adService is still null.
     */
    private void configAds() {
        this.adService = adServiceFactory.getAdService(adServiceType, this);
        this.adService.start(adsFree);
        this.adService.createInterstitialAd(adsFree);
        this.adService.createAndLoadNativeAd();
        this.adService.showNativeAd(findViewById(R.id.native_ad_container), adsFree, findViewById(R.id.native_ad_template));
        this.adService.loadRewardedAd(adsFree);
    }

    private void configNavController(Toolbar toolbar, NavigationView navigationView) {
        this.navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, this.mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Runs on every navigation. Trace of the switch: nav_home hides the toolbar, highlights
        // home, then runs into the nav_remote case, so the title is set and the threshold becomes
        // 80. nav_remote and the connect cases also get 80, and nav_pairing gets 0. The ads-free,
        // contact and not-working screens highlight their row and keep 50. Any other destination
        // highlights the choose-remote row with 50.
        this.navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller,
                                             NavDestination destination, Bundle arguments) {
                mTitle.setText(toolbar.getTitle());
                setNavigationHeaderBackground();
                toolbar.setVisibility(View.VISIBLE);
                // The title switch is created in onCreateOptionsMenu and can still be null on
                // early destination changes.
                if (switchConnectFromTitle != null) {
                    switchConnectFromTitle.setVisibility(View.GONE);
                }
                setUpBilling();
                // Resets the size to 25 sp on every change; setTitleText then shrinks it to 20 sp
                // for the connect prompts.
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

                int adBreakNum = 50;
                switch (destination.getId()) {
                    case R.id.nav_home:
                        toolbar.setVisibility(View.GONE);
                        setButtonPressed(menu_home_layout);
                    case R.id.nav_remote:
                        setTitleText();
                    case R.id.action_nav_remote_to_nav_connect:
                    case R.id.nav_connect:
                        adBreakNum = 80;
                        break;
                    case R.id.nav_pairing:
                        adBreakNum = 0;
                        break;
                    case R.id.nav_ads_free:
                        setButtonPressed(menu_no_ads_layout);
                        break;
                    case R.id.nav_contact_us:
                        setButtonPressed(menu_contact_layout);
                        break;
                    case R.id.nav_not_working:
                        setButtonPressed(menu_broken_layout);
                        break;
                    /* choose_remote and more */
                    default:
                        setButtonPressed(menu_choose_remote_layout);
                }

                // Incremented before the call, so the first navigation passes 1.
                navNum++;
                adService.loadAndShowInterstitial(adBreakNum, navNum, adsFree, activityRef);

                setSmartDeivceStateSwitches();
            }
        });
    }

    /**
     * For a null or IR remote type the toolbar's own title stays. Otherwise the title shows
     * CONNECT_DEVICE unless a remote control exists and reports isConnected, in which case it
     * shows DEVICE_CONNECTED.
     */
    private void setTitleText() {
        RemoteType remoteType = getRemoteType();
        if (remoteType == null || RemoteType.IR.equals(remoteType)) return;
        if (remoteControl == null) mTitle.setText(CONNECT_DEVICE);
        else {
            if (!remoteControl.isConnected()) mTitle.setText(CONNECT_DEVICE);
            else mTitle.setText(DEVICE_CONNECTED);
        }
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    }

    /**
     * With no remote control, the switch is unchecked and the remote type comes from the first
     * listed remote. For a smart remote, originalRemoteType is set only if still null and the
     * smart-state row is shown. For an IR remote, originalRemoteType is overwritten with IR and
     * the row is hidden. An empty list changes only the switch. With a remote control, the switch
     * mirrors isConnected.
     */
    private void setSmartDeivceStateSwitches() {
        if (smartDeviceSwitch == null) return;
        if (remoteControl == null) {
            this.smartDeviceSwitch.setChecked(false);
            /* Set smart device switch with default selected remote (first one appears on remote list) */
            if (appRemotes != null && appRemotes.size() > 0) {
                RemoteMetadata remote = appRemotes.get(0);
                if (remote.isSmartRemote()) {
                    String smartDeviceType = remote.getSmartDeviceType();
                    setRemoteType(smartDeviceType);
                    if (originalRemoteType == null) originalRemoteType = RemoteType.get(smartDeviceType);
                    menuSmartStateLayout.setVisibility(View.VISIBLE);
                } else {
                    setRemoteType(RemoteType.IR.getValue());
                    originalRemoteType = RemoteType.get(RemoteType.IR.getValue());
                    menuSmartStateLayout.setVisibility(View.GONE);
                }
            }
        } else if (remoteControl.isConnected()) smartDeviceSwitch.setChecked(true);
        else smartDeviceSwitch.setChecked(false);
    }

    /**
     * Query cached purchases first, only when connected and not ads-free. Then re-read the
     * ads-free flag if it is still false. Then, if not yet connected, build the listeners and
     * client. Until onBillingSetupFinished reports OK, every call here builds a fresh client and
     * starts a new connection.
     */
    private void setUpBilling() {
        if (canQueryPurchases && this.billingClient != null && this.billingClient.isReady() && !adsFree) {
            queryCachedPurchases();
        }
        if (!adsFree) this.adsFree = Utils.getAdsFreeDevice(sharedpref);
        if (!canQueryPurchases) initBillingObjects();
    }

    private void queryCachedPurchases() {
        this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                // Only unacknowledged purchases containing the no-ads SKU are handled;
                // acknowledged ones are skipped.
                if (purchaseList.size() > 0) {
                    for (Purchase p : purchaseList) {
                        if (p.getSkus().contains(NOADS_LIFETIME_PURCHASE_SKU_ID) && !p.isAcknowledged()) handlePurchase(p);
                    }
                }
            }
        });
    }

    /**
     * The listeners must exist first, because initBillingClient passes purchasesUpdatedListener to
     * the builder.
     */
    private void initBillingObjects() {
        initPurchaseListeners();
        initBillingClient();
    }

    /**
     * Asks for details of the single no-ads SKU and keeps the matching entry for
     * getAdsFreeVersionSku. A null list leaves the field unchanged, so it stays null until a query
     * succeeds.
     */
    private void initSkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(NOADS_LIFETIME_PURCHASE_SKU_ID);
        SkuDetailsParams.Builder builderSkuDetailsParams = SkuDetailsParams.newBuilder();
        builderSkuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        this.billingClient.querySkuDetailsAsync(builderSkuDetailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (skuDetailsList == null) return;
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (NOADS_LIFETIME_PURCHASE_SKU_ID.equals(skuDetails.getSku())) adsFreeVersionSku = skuDetails;
                }
            }
        });
    }

    private void initBillingClient() {
        // The billing library's builder requires enablePendingPurchases before build.
        this.billingClient = BillingClient.newBuilder(this).setListener(this.purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK leaves canQueryPurchases false, so the next
                // destination change builds a new client.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initSkuDetails();
                    canQueryPurchases = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with this same listener and clears the flag, so setUpBilling does not
                // query until setup reports OK again.
                billingClient.startConnection(this);
                canQueryPurchases = false;
            }
        });
    }

    private void initPurchaseListeners() {
        this.purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Non-OK results, such as a cancelled purchase flow, and a null list are ignored.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                        purchases == null) {
                    return;
                }
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        };

        this.acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            }
        };
    }

    /**
     * Acts only on a PURCHASED purchase that contains the no-ads SKU, so pending purchases are
     * left alone here. Order: save the flag to preferences, set adsFree, acknowledge, then
     * navigate home. That navigation runs the destination listener, which passes adsFree true to
     * the ad service.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase == null) return;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.getSkus().contains(NOADS_LIFETIME_PURCHASE_SKU_ID)) {
                Utils.updateAdsFreeDevice(sharedpref);
                this.adsFree = true;
                verifyAckSku(purchase);
                this.navController.navigate(R.id.nav_home);
            }
        }
    }

    private void verifyAckSku(Purchase purchase) {
        // Acknowledgement is requested only while the purchase is not yet acknowledged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Installs the toolbar as the action bar and captures mTitle. It must run before
     * configNavController, whose listener writes to mTitle.
     */
    private Toolbar getToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarStyle);

        mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(toolbar.getTitle());
        return toolbar;
    }

    /**
     * The row starts hidden; setSmartDeivceStateSwitches shows it only when the first remote is
     * smart. A row click toggles the switch first, so the handler sees the new checked state, just
     * as on a direct switch click.
     */
    private void configSmartDeviceSwitch() {
        this.menuSmartStateLayout.setVisibility(View.GONE);
        this.smartDeviceSwitch = findViewById(R.id.switch_smart_device_id);
        setSmartDeivceStateSwitches();
        this.smartDeviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSmartDeviceSwitchChange(smartDeviceSwitch);
            }
        });
        this.menuSmartStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartDeviceSwitch.toggle();
                handleSmartDeviceSwitchChange(smartDeviceSwitch);
            }
        });
    }

    /**
     * Checked opens the connect screen. Unchecked disconnects and shows a toast only when a
     * connected remote control exists. The drawer closes in every case.
     */
    private void handleSmartDeviceSwitchChange(Switch smartDeviceSwitch) {
        if (smartDeviceSwitch.isChecked()) getNavigation().navigate(R.id.nav_connect);
        else {
            if (remoteControl != null && remoteControl.isConnected()) {
                remoteControl.disconnect();
                Toast.makeText(this, getResources().getString(R.string.smart_device_state_is_off), Toast.LENGTH_SHORT).show();
            }
        }
        drawer.closeDrawers();
    }

    /**
     * Initial state comes from preferences. Clicking the row toggles the switch before saving,
     * matching a direct switch click.
     */
    private void configVibrateSwitch() {
        Switch enableVibrationSwitch = findViewById(R.id.switch_vibrate_id);
        if (Utils.isEnableVibrate(sharedpref)) {
            enableVibrationSwitch.setChecked(true);
        }
        enableVibrationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                configVibration(enableVibrationSwitch);
            }
        });
        menu_vibrate_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableVibrationSwitch.toggle();
                configVibration(enableVibrationSwitch);
            }
        });
    }

    /**
     * Saves the "ENABLE_VIBRATE" key. When it becomes true, Utils.vibrate runs right after the
     * write.
     */
    private void configVibration(Switch sw) {
        if (sw.isChecked()) {
            sharedpref.edit().putBoolean("ENABLE_VIBRATE", true).apply();
            Utils.vibrate((Vibrator) getSystemService(VIBRATOR_SERVICE), sharedpref);
        } else {
            sharedpref.edit().putBoolean("ENABLE_VIBRATE", false).apply();
        }
    }

    /**
     * Picks a random asset each time; an empty navBgs makes Random.nextInt throw, and that error
     * is not caught here. If opening or decoding fails with IOException, it falls back to Glide
     * with a new random pick, which may be a different file. try-with-resources closes the first
     * stream.
     */
    private void setNavigationHeaderBackground() {
        try (InputStream navBg = getAssets().open(navBgs.get(rand.nextInt(navBgs.size())))) {
            drawerBg.setBackground(Drawable.createFromStream(navBg, null));
        } catch (IOException e) {
            e.printStackTrace();
            try {
                Glide.with(this)
                        .load(getAssets().open(navBgs.get(rand.nextInt(navBgs.size()))))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                drawerBg.setBackground(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Back first closes an open drawer and only otherwise falls through to normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The title switch is created here, later than onCreate, which is why the destination listener
     * checks it for null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        configSwitchConnectDeviceFromTitle(menu);
        return true;
    }

    /**
     * The menu item's action view must be a Switch or the cast fails. It starts hidden, the
     * destination listener hides it again on each change, and fragments reach it through
     * getActionBarSwitch.
     */
    private void configSwitchConnectDeviceFromTitle(Menu menu) {
        MenuItem item = menu.findItem(R.id.switch_connect_from_title_menu_item);
        this.switchConnectFromTitle = (Switch) item.getActionView();
        this.switchConnectFromTitle.setVisibility(View.GONE);
        switchConnectFromTitle.setTrackDrawable(ContextCompat.getDrawable(this, R.drawable.custom_track));
        switchConnectFromTitle.setThumbDrawable(ContextCompat.getDrawable(this, R.drawable.custom_thumb));

    }

    /**
     * Forwards the pause to the IronSource SDK; onResume forwards the matching resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * Looks up the same controller as the field and lets NavigationUI handle up using the
     * top-level set from onCreate.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, this.mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public NavController getNavigation() {
        return this.navController;
    }

    @Override
    public void setRemoteImageFileName(String remoteImageFileName) {
        this.remoteImageFileName = remoteImageFileName;
    }

    @Override
    public void setRemoteRawFilePath(String remoteRawFilePath) {
        this.remoteRawFilePath = remoteRawFilePath;
    }

    @Override
    public String getRemoteImageFileName() {
        return this.remoteImageFileName;
    }

    @Override
    public String getRemoteRawFilePath() {
        return this.remoteRawFilePath;
    }

    /**
     * If the service was never set up, this runs configAds first, so callers always get a started
     * service.
     */
    @Override
    public AdService getAdService() {
        if (this.adService == null) configAds();
        return this.adService;
    }

    @Override
    public WatchVideoService getWatchVideoService() {
        return this.watchVideoService;
    }

    /**
     * Always returns null, so callers must handle the missing service.
     */
    @Override
    public InternalAdsService getInternalAdsService() {
        return null;
    }

    /**
     * The string is converted through RemoteType.get; title and drawer state read the result on
     * the next destination change.
     */
    @Override
    public void setRemoteType(String remoteType) {
        this.remoteType = RemoteType.get(remoteType);
    }

    @Override
    public RemoteType getRemoteType() {
        return this.remoteType;
    }

    @Override
    public RemoteType getOriginalRemoteType() {
        return this.originalRemoteType;
    }

    @Override
    public ArrayList<RemoteMetadata> getAppRemotes() {
        return this.appRemotes;
    }

    /**
     * The title and switches read this on the next destination change, not immediately.
     */
    @Override
    public void setRemoteControl(IRemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    @Override
    public IRemoteControl getRemoteControl() {
        return remoteControl;
    }

    @Override
    public Switch getActionBarSwitch() {
        return this.switchConnectFromTitle;
    }

    @Override
    public TextView getToolbarTitle() {
        return this.mTitle;
    }

    @Override
    public boolean isAdsFree() {
        return this.adsFree;
    }

    @Override
    public SkuDetails getAdsFreeVersionSku() {
        return this.adsFreeVersionSku;
    }

    @Override
    public BillingClient getBillingClient() {
        return this.billingClient;
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return this.mFirebaseAnalytics;
    }

    /**
     * Reads element 0, so an empty list throws IndexOutOfBoundsException.
     */
    private void setIsAC() {
        this.isAC = this.appRemotes.get(0).isAC();
    }

    @Override
    public boolean isAC() {
        return this.isAC;
    }
}
