package com.evlavik.keralavehicle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric hosts the app here. Opens ScrollingDetails with the four extras, as the screen before it
 * would, and prints what the screen shows.
 * mvn -q test -Dtest=ScrollingDetailsRun -Dkmvd.url=... -Dcookie=... -Dr_token=... -Dcaptcha=... -Dvehicle_num=...
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollingDetailsRun {
    // Opens the screen and waits, 30 seconds at most, until its lookup has ended.
    static ScrollingDetails launch(String cookie, String token, String captcha, String vehicleNum) throws InterruptedException {
        // These four extra names are the ones the screen is opened with by the screen before it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollingDetails.class)
                .putExtra("cookie", cookie).putExtra("r_token", token)
                .putExtra("captcha", captcha).putExtra("vehicle_num", vehicleNum);
        // setup() takes the activity through create, start and resume, so the lookup has begun by
        // the time it returns.
        ScrollingDetails screen = Robolectric.buildActivity(ScrollingDetails.class, intent).setup().get();
        // 300 rounds of 100 ms bound the wait at 30 seconds. If the dialog is still showing after
        // that, the screen is returned as it stands.
        for (int i = 0; i < 300 && screen.mProgressDialog.isShowing(); i++) {
            // The sleep gives work off the main thread time to finish.
            Thread.sleep(100);
            // idle() runs what has been posted to the main looper, such as the stub ad's
            // onAdLoaded. Without it, nothing posted there would run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void run() throws InterruptedException {
        // A property that is not set gives a null extra.
        ScrollingDetails screen = launch(System.getProperty("cookie"), System.getProperty("r_token"),
                System.getProperty("captcha"), System.getProperty("vehicle_num"));
        TextView adTitle = screen.findViewById(R.id.native_ad_title);
        System.out.println("Title: " + screen.getActionBar().getTitle());
        System.out.println("Details:\n" + screen.tv.getText());
        System.out.println("Ad: " + (adTitle == null ? "none" : adTitle.getText()));
        // This is null when no toast has been shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Screen closed: " + screen.isFinishing());
        // Sharing is tried only when some details were shown.
        if (screen.tv.length() > 0) {
            screen.findViewById(R.id.fab).performClick();
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            // The chooser wraps the send intent under EXTRA_INTENT, and the text is inside that.
            System.out.println("Shared:\n" + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
