package io.cynodex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import io.cynodex.app.api.ApiGlobalInfo;
import io.cynodex.app.api.ApiService;
import io.cynodex.app.api.IApiAuthListener;
import io.cynodex.app.api.IApiResponseListener;
import io.cynodex.app.api.LoginService;
import io.cynodex.app.api.ProdsService;
import io.cynodex.app.fragment.ProfileFragment;
import io.cynodex.app.models.ApiResult;
import io.cynodex.app.models.Product;
import io.cynodex.app.models.SessionInfo;
import io.cynodex.app.utils.Config;
import io.cynodex.app.utils.InetUtils;
import io.cynodex.server.BackendServer;
import io.cynodex.server.Data;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend replacement on the app's api_url port, with the app's
 * singletons cleared, so tests don't see each other's session or cart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The seed's stores lie around this point. */
    protected static final double LAT = 19.4326, LNG = -99.1332;

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(BackendServer.PORT);
        server.data.stepMillis = 0;
        clear(ApiService.class);
        clear(ApiGlobalInfo.class);
        clear(Config.class);
        // Glide's cache would otherwise answer images an earlier test already fetched.
        clear(Glide.class);
    }

    /** Replies still on their way reach the app within this test, not in the next one. */
    @After
    public void stopBackend() throws Exception {
        try {
            waitForReplies();
        } finally {
            // Stopped even when a reply fails the app, so the next test has the port.
            server.stop();
        }
    }

    /** Waits until every request the app sent is answered and its reply handled. */
    protected static void waitForReplies() {
        Dispatcher calls;
        try {
            Field net = ApiService.class.getDeclaredField("netUtils"), client = InetUtils.class.getDeclaredField("client");
            net.setAccessible(true);
            client.setAccessible(true);
            calls = ((OkHttpClient) client.get(net.get(ApiService.getInstance()))).getDispatcher();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        waitFor("the replies", () -> calls.getRunningCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clear(Class<?> singleton) throws Exception {
        for (Field f : singleton.getDeclaredFields()) {
            if (f.getType() == singleton && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; network replies arrive on it. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The device reports a fix at the seed's point, and the app (allowed to locate) reads it. */
    protected static void deviceAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        App.getApp().updateLocation();
    }

    /** Logs the demo user in through LoginService, as the login screen does. */
    protected static SessionInfo login(String user, String password) {
        final SessionInfo[] session = new SessionInfo[1];
        final String[] error = new String[1];
        new LoginService(context()).login(user, password, new IApiAuthListener() {
            @Override
            public void onLoginSuccess(SessionInfo info) {
                session[0] = info;
            }

            @Override
            public void onLoginFail(String message) {
                error[0] = message;
            }
        });
        waitFor("login", () -> session[0] != null || error[0] != null);
        assertNotNull("login failed: " + error[0], session[0]);
        return session[0];
    }

    protected static SessionInfo loginDemo() {
        return login("demo", "demo123");
    }

    /** The demo user's MainActivity at the seed's point, running (homeScreen waits for the near stores first). */
    protected static MainActivity openDemoMain() {
        loginDemo();
        deviceAt(LAT, LNG);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The demo user's home screen at the seed's point, once the near stores are known (the home
     * logo pulses until then).
     */
    protected static MainActivity homeScreen() {
        loginDemo();
        ApiGlobalInfo.getInstance();
        deviceAt(LAT, LNG);
        waitFor("near stores", () -> !ApiGlobalInfo.getInstance().getActualNearStores().isEmpty());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Adds count open copies of store 1 to the backend, with ids from 100. */
    protected void addStores(int count) {
        Data.Store central = server.data.store(1);
        for (int id = 100; id < 100 + count; id++) {
            Data.Store copy = new Data.Store();
            copy.id_store = id;
            copy.store_name = "Copy " + id;
            copy.kind = central.kind;
            copy.store_lat = central.store_lat;
            copy.store_lng = central.store_lng;
            copy.timetable = central.timetable;
            copy.serveTypes = central.serveTypes;
            server.data.stores.add(copy);
        }
    }

    /** The profile, opened from the drawer as the user does. */
    protected static ProfileFragment openProfile(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** A tab of the demo user's profile, with its list laid out once filled. */
    protected static ListView profileTab(MainActivity main, int tab, int list) {
        View profile = openProfile(main).getView();
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(tab, false);
        ListView[] rows = new ListView[1];
        waitFor("the tab's list", () -> (rows[0] = profile.findViewById(list)) != null && rows[0].getAdapter() != null);
        rows[0].measure(0, 0);
        rows[0].layout(0, 0, 1000, 2000);
        return rows[0];
    }

    /** Whether the screen's map (R.id.map) has its camera at this longitude. */
    protected static boolean mapAt(FragmentActivity screen, double lng) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return Math.abs(map[0].getCameraPosition().target.longitude - lng) < 1e-6;
    }

    /** The activity the app started last, created as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startedActivity(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Puts a product in the demo user's cart through the app's own service call (ProdsService.addToCart). */
    protected static void putInCart(int productId, int storeId, int quantity) {
        Product product = new Product();
        product.id_product = productId;
        product.id_store = storeId;
        final String[] reply = new String[1];
        new ProdsService(context()).addToCart(product, quantity, new IApiResponseListener() {
            @Override
            public void onApiActionResponse(ApiResult result) {
                reply[0] = "";
            }

            @Override
            public void onApiActionResponseError(String error) {
                reply[0] = error;
            }
        });
        waitFor("the product in the cart", () -> reply[0] != null);
        assertEquals("", reply[0]);
        // The cart refresh each add starts lands before the next add, so an older cart can't
        // arrive last.
        waitForReplies();
    }

    /** Taps the confirm button of the SweetAlert dialog shown last. */
    protected static void confirmSweetAlert() {
        waitFor("a SweetAlert", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run in 16 ms frames, drawing every window as a display would: drawers slide
     * and view animations (a SweetAlert closing) move on only while drawn.
     */
    protected static void frames(int millis) {
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()))
                if (root.getWidth() > 0 && root.getHeight() > 0)
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a visible TextView under root shows exactly this text. */
    protected static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** Clicks the nearest clickable view around the visible text under root. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text, view);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    /** The visible TextView under root showing exactly this text, or null. */
    protected static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
