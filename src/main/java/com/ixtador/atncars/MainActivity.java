/*
 * Acts as a launch gate: it resets the stored login flag, checks connectivity, and then either
 * offers a retry dialog or hands off to the Dashboard activity with the mobile site URL. When a
 * saved email and session key exist, it first loads an auto-login page in a WebView and watches
 * where that page navigates. A redirect to the login result page on the app host stores the
 * returned customer details, while any other navigation clears the stored credentials, and both
 * paths continue to Dashboard. A static instance reference and the ConnectivityReceiver listener
 * slot are set and cleared across the lifecycle callbacks.
 */
package com.ixtador.atncars;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

public class MainActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    public final String appHost = "www.cabbooking.example";
    public final String appDomainUrl = "https://" + appHost + "/";
    public final String appUrl = appDomainUrl + "mobile-app/";
    private static final String PREFS_NAME = "atncars";
    /**
     * Keys into the "atncars" preferences file; they are written here and by the WebView client
     * below.
     */
    public String LOGIN_STATUS = "loginStatus";
    public String CUSTOMER_NAME = "customerName";
    public String EMAIL_ADDRESS = "emailAddress";
    public String PROFILE_PIC = "customerProfilePic";
    public String SKEY = "sKey";
    private String line = null;
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the activity being
     * destroyed.
     */
    private static MainActivity mInstance;
    /**
     * Registered in onCreate and unregistered in onDestroy under the same API 24+ check, so the
     * two calls stay paired.
     */
    private final ConnectivityReceiver receiver = new ConnectivityReceiver();
    WebView webView;
    private ProgressDialog dialog;
    AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        builder = new AlertDialog.Builder(this);
        mInstance = this;

        webView = findViewById(R.id.webView);
        dialog = new ProgressDialog(this);

        // Relaunch the app's launcher activity, clearing anything above it
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);

        // Login status and name are reset on each launch, but email and key are kept so the
        // auto-login below can use them.
        final SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString(LOGIN_STATUS, "N");
        prefsEditor.putString(CUSTOMER_NAME, "");
        prefsEditor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        boolean isConnected = checkConnection();
        if (!isConnected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Try Again finishes this activity and starts it again with the same intent, which
            // reruns onCreate and the connectivity check.
            builder.setMessage("Internet connection not available").setCancelable(false).setPositiveButton("Try Again", (dialog, id) -> {
                finish();
                startActivity(getIntent());
            }).setNegativeButton("Exit", (dialog, id) -> finish());
            AlertDialog alert = builder.create();
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            alert.show();
        } else {
            dialog.setMessage("Loading...");
            dialog.show();
            dialog.getWindow().setGravity(Gravity.BOTTOM);

            String emailAddress = sharedPref.getString(EMAIL_ADDRESS, "");
            String sKey = sharedPref.getString(SKEY, "");
            // Auto-login is attempted only when both values are non-empty; otherwise control goes
            // straight to Dashboard.
            if (!emailAddress.isEmpty() && !sKey.isEmpty()) {
                webView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The login result page carries the customer's details as query parameters
                        Uri myUrl = Uri.parse(url);
                        String path = myUrl.getPath();
                        if ("https".equalsIgnoreCase(myUrl.getScheme())
                                && appHost.equalsIgnoreCase(myUrl.getHost())
                                && path != null && path.contains("l-result.php")) {
                            String customerName = null;
                            String emailAddress = null;
                            String customerProfilePic = null;
                            String sKey = null;
                            // Parameters missing from the URL leave their variables null, and
                            // those nulls are what get stored below.
                            Set<String> args = myUrl.getQueryParameterNames();
                            for (String arg : args) {
                                if (arg.equals("n"))
                                    customerName = myUrl.getQueryParameter(arg);
                                if (arg.equals("e"))
                                    emailAddress = myUrl.getQueryParameter(arg);
                                if (arg.equals("p"))
                                    customerProfilePic = myUrl.getQueryParameter(arg);
                                if (arg.equals("k"))
                                    sKey = myUrl.getQueryParameter(arg);
                            }
                            prefsEditor.putString(LOGIN_STATUS, "Y");
                            prefsEditor.putString(CUSTOMER_NAME, customerName);
                            prefsEditor.putString(EMAIL_ADDRESS, emailAddress);
                            prefsEditor.putString(PROFILE_PIC, customerProfilePic);
                            prefsEditor.putString(SKEY, sKey);
                            prefsEditor.apply();
                            Dashboard();
                        } else {
                            prefsEditor.putString(LOGIN_STATUS, "N");
                            prefsEditor.putString(EMAIL_ADDRESS, "");
                            prefsEditor.putString(SKEY, "");
                            prefsEditor.apply();
                            Dashboard();
                        }
                        // Returning false lets the WebView load the URL itself, even though
                        // Dashboard has already finished this activity.
                        return false;
                    }

                    // A load error skips to Dashboard and leaves the stored preferences as they
                    // were.
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Dashboard();
                    }
                });
                // Email and key are URL-encoded so characters such as '@' or '&' do not break the
                // query string.
                webView.loadUrl(appUrl + "login-auto.php?e=" + Uri.encode(emailAddress) + "&k=" + Uri.encode(sKey));
            } else {
                Dashboard();
            }
        }
    }

    /**
     * Dismisses the progress dialog before leaving, then starts Dashboard with appUrl as the "url"
     * extra and finishes this activity so Back does not return here.
     */
    public void Dashboard() {
        if (dialog.isShowing())
            dialog.dismiss();
        startActivity(new Intent(this, Dashboard.class).putExtra("url", appUrl));
        this.finish();
    }

    /**
     * Returns the most recently created instance until it is destroyed, else null.
     */
    public static synchronized MainActivity getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    public boolean checkConnection() {
        return ConnectivityReceiver.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getInstance() returns the instance that onCreate most recently stored, so the listener
        // is attached to that activity.
        getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the shared listener slot stops connectivity callbacks from reaching this
        // activity while it is paused.
        setConnectivityListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            unregisterReceiver(receiver);
        // The identity check keeps a newer instance's reference intact if it was created before
        // this one was destroyed.
        if (mInstance == this)
            mInstance = null;
    }

    /**
     * Reuses the shared builder field, so the message and OK button set here replace whatever was
     * set on it before.
     */
    public void alertBox(String msg) {
        if (dialog.isShowing())
            dialog.dismiss();
        builder.setMessage(msg).setCancelable(true)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void onNetworkConnectionChanged(boolean isConnected) {

    }
}
