/*
 * Robolectric tests of MainActivity's start-up paths and of how it hands off to Dashboard. With no
 * saved login it resets the stored status and opens Dashboard. With a saved email and key it shows
 * a loading dialog and loads an auto-login page, and the page it is redirected to decides what
 * gets stored. When offline it shows a retry dialog. The helpers seed the "atncars" preferences
 * before a start, read back what the activity wrote, and check that Dashboard was started and the
 * activity finished.
 */
package com.ixtador.atncars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same file name and mode the activity is expected to use, so tests can seed values before
     * start and read them afterwards.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("atncars", Context.MODE_PRIVATE);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts MainActivity with a saved email and key, so that it logs in on its own. */
    static MainActivity autoLogin() {
        // The '+', '@' and '/' characters show that both values get percent-encoded in the URL:
        // a+b@x becomes a%2Bb%40x and k/1 becomes k%2F1.
        prefs().edit().putString("emailAddress", "a+b@x").putString("sKey", "k/1").apply();
        return start();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Consumes the next started intent, so a later getNextStartedActivity call returns the one
     * after it. It also dereferences the latest dialog, so some dialog must have been created
     * first.
     */
    static void assertDashboardStarted(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A null active network makes ConnectivityReceiver.isConnected return false.
     */
    static void setOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void startWithoutSavedLoginResetsTheStatusAndGoesToDashboard() {
        // Stale values that a start with no saved email and key must overwrite.
        prefs().edit().putString("loginStatus", "Y").putString("customerName", "Ann").apply();
        MainActivity activity = start();

        assertEquals(activity.webView, activity.findViewById(R.id.webView));
        assertEquals("N", prefs().getString("loginStatus", null));
        assertEquals("", prefs().getString("customerName", null));
        assertDashboardStarted(activity);
        // The intent started after Dashboard is a launcher relaunch that carries
        // FLAG_ACTIVITY_CLEAR_TOP.
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void dashboardLoadsTheMobileSite() {
        MainActivity activity = start();
        // Feeds Dashboard the exact intent MainActivity started, so the URL checked below is the
        // one MainActivity chose.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        WebView webView = dashboard.findViewById(R.id.webView);
        assertEquals("https://www.cabbooking.example/mobile-app/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedLoginLoadsTheAutoLoginPage() {
        MainActivity activity = autoLogin();

        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        assertEquals("https://www.cabbooking.example/mobile-app/login-auto.php?e=a%2Bb%40x&k=k%2F1",
                shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void loginResultStoresTheCustomerAndOpensDashboard() {
        MainActivity activity = autoLogin();

        // Only l-result.php on the app's own host counts as a login. Its n, e, p and k parameters
        // are stored decoded as customerName, emailAddress, customerProfilePic and sKey, so
        // Ann%20Lee becomes Ann Lee.
        client(activity).shouldOverrideUrlLoading(activity.webView,
                "https://www.cabbooking.example/mobile-app/l-result.php?n=Ann%20Lee&e=ann%40x&p=ann.png&k=K2");
        assertEquals("Y", prefs().getString("loginStatus", null));
        assertEquals("Ann Lee", prefs().getString("customerName", null));
        assertEquals("ann@x", prefs().getString("emailAddress", null));
        assertEquals("ann.png", prefs().getString("customerProfilePic", null));
        assertEquals("K2", prefs().getString("sKey", null));
        assertDashboardStarted(activity);
    }

    @Test
    public void anyOtherPageOrALoadErrorForgetsTheLoginAndOpensDashboard() {
        MainActivity activity = autoLogin();

        // The result page's name on another host is not a login
        client(activity).shouldOverrideUrlLoading(activity.webView,
                "https://other.example/mobile-app/l-result.php?n=Eve&e=eve%40x&k=K3");
        // Any other URL sets the status to N and blanks the saved email and key.
        assertEquals("N", prefs().getString("loginStatus", null));
        assertEquals("", prefs().getString("emailAddress", null));
        assertEquals("", prefs().getString("sKey", null));
        assertDashboardStarted(activity);

        // A fresh activity with the saved login seeded again, because the previous path cleared
        // it.
        activity = autoLogin();
        // A load error takes the same path to Dashboard.
        client(activity).onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "offline", "");
        assertDashboardStarted(activity);
    }

    @Test
    public void alertBoxReplacesTheLoadingDialogWithTheMessage() {
        MainActivity activity = autoLogin();
        // Captured before alertBox, which makes the alert the latest dialog.
        Dialog loading = ShadowDialog.getLatestDialog();

        activity.alertBox("Wrong password");
        assertFalse(loading.isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Wrong password", message(alert));
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void offlineStartOffersTryAgainAndExit() {
        setOffline();
        // Each button is checked on its own fresh activity.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            MainActivity activity = start();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Internet connection not available", message(alert));
            // Not cancelable, so the back key cannot dismiss it without a choice.
            assertFalse(shadowOf(alert).isCancelable());

            alert.getButton(button).performClick();
            // Button clicks reach their listeners through posted messages, so the main looper is
            // idled before the activity's state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // Only Try Again starts the same intent again
            assertEquals(button == AlertDialog.BUTTON_POSITIVE,
                    activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
        }
    }

    @Test
    public void networkChangesReachTheListener() {
        // From Android 7.0 the receiver from the manifest gets no connectivity broadcast
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        MainActivity activity = start();
        // Starting MainActivity installs it as the receiver's static listener.
        assertSame(activity, ConnectivityReceiver.connectivityReceiverListener);

        Boolean[] received = {null};
        // A one-element array lets the lambda record the last value it was given.
        activity.setConnectivityListener(isConnected -> received[0] = isConnected);
        for (boolean online : new boolean[] {true, false}) {
            if (!online)
                setOffline();
            // With the manifest receivers cleared, this broadcast can only reach the listener
            // through a receiver registered at runtime.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The online case runs first, because setOffline is not undone within the test.
            assertEquals(online, received[0]);
        }
    }
}
