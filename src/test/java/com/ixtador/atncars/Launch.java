/*
 * Runs the app the way the launcher would under Robolectric and prints which activity ends up on
 * screen and what it shows. It follows one hand-off: if the launcher activity finishes, it starts
 * whatever that activity launched last. It then prints the message of a showing dialog or, when
 * there is none, the URL that the WebView loaded last.
 */
package com.ixtador.atncars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does and prints where it lands: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Resolves the activity class from the intent's component name and drives it through create,
     * start and resume with setup(), so the intent must name a component.
     */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // An activity that finishes hands on to the last one it started
        if (shown.isFinishing())
            shown = start(shadowOf(app).getNextStartedActivity());

        System.out.println("On screen: " + shown.getClass().getSimpleName());
        // The latest dialog may already be dismissed, for example the loading dialog closed before
        // Dashboard opened, so only a showing one is reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        else
            System.out.println("WebView loads: " + shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
