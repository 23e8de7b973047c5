/*
 * Tests ScrollingDetails against the local KmvdServer, which is started once for the class on a
 * free port, and whose URL is also put in the process-wide kmvd.url property. Each test first
 * opens a real session the way the previous screen would, then launches the screen and checks its
 * text, toasts, finishing state, share intent or ad views. The screen's outcome comes only from
 * how the server answers the session, token, captcha and number it is given.
 */
package com.evlavik.keralavehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kmvd.KmvdServer;

@RunWith(RobolectricTestRunner.class)
public class ScrollingDetailsTest {
    private static String url;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the OS pick a free port, and the started server's bound address reports the
        // real one.
        url = "http://127.0.0.1:" + KmvdServer.start(0).getAddress().getPort() + KmvdServer.PATH;
        System.setProperty("kmvd.url", url);
    }

    // Opens a session on the service, as the screen before this one does, and looks the number up.
    private static ScrollingDetails lookUp(String vehicleNum, boolean rightCaptcha) throws Exception {
        // A GET opens a session, and the server answers with a PHPSESSID cookie, a hidden r_token
        // and the captcha printed inside #captcha.
        Connection.Response page = Jsoup.connect(url).execute();
        Document form = page.parse();
        // With rightCaptcha false, "WRONG" can never match, because it contains an O and the
        // server draws its captchas from an alphabet without O.
        return ScrollingDetailsRun.launch("PHPSESSID=" + page.cookie("PHPSESSID"), form.select("input[name=r_token]").val(),
                rightCaptcha ? form.select("#captcha").text() : "WRONG", vehicleNum);
    }

    @Test
    public void showsTheVehicleDetails() throws Exception {
        ScrollingDetails screen = lookUp("KL07AB1234", true);
        String details = screen.tv.getText().toString();
        assertTrue(details, details.startsWith("Vehicle Owner\nRAJAN K NAIR\n\nVehicle Number\nKL07AB1234\n\n"));
        assertTrue(details, details.contains("Maker Name\nMARUTI SUZUKI INDIA LTD\n"));
        assertTrue(details, details.contains("Tax Amount\n15400\n"));
        assertTrue(details, details.contains("CC\nNot Available\n\nBHP\n82\n\nCylinder\n4\n"));
        assertEquals("Vehicle Details", screen.getActionBar().getTitle());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(screen.mProgressDialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusalsCloseTheScreen() throws Exception {
        // Four refusals follow: a wrong captcha, a number missing from vehicles.txt, an unknown
        // session (the server just shows a new form), and an unreachable port. Each one must leave
        // the screen finishing.
        ScrollingDetails screen = lookUp("KL07AB1234", false);
        assertEquals("Invalid Captcha", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        screen = lookUp("KL99ZZ0000", true);
        assertEquals("Invalid Register Number", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        screen = ScrollingDetailsRun.launch("PHPSESSID=expired", "t", "c", "KL07AB1234");
        assertEquals("Please Retry", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Port 1 on localhost has no listener, so the lookup fails to connect.
        System.setProperty("kmvd.url", "http://127.0.0.1:1/");
        try {
            assertTrue(ScrollingDetailsRun.launch("PHPSESSID=x", "t", "c", "KL07AB1234").isFinishing());
        } finally {
            // The property is process-wide, so it is restored even when the assertion fails, and
            // later tests keep using the working server.
            System.setProperty("kmvd.url", url);
        }
    }

    @Test
    public void sharesTheDetails() throws Exception {
        ScrollingDetails screen = lookUp("KL01BC5678", true);
        screen.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Vehicle Details", chooser.getStringExtra(Intent.EXTRA_TITLE));
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must be the details text followed directly by the footer line, with
        // nothing in between.
        assertTrue(shared, shared.startsWith(screen.tv.getText() + "Shared Using KL Vehicle Details\n"));
        assertTrue(shared, shared.contains("MARY JOSEPH"));
    }

    @Test
    public void showsTheNativeAd() throws Exception {
        ScrollingDetails screen = lookUp("KL07AB1234", true);
        LinearLayout container = screen.findViewById(R.id.native_ad_container);
        // The ad's load is posted to the main looper, which launch's idle loop has already run.
        assertEquals(1, container.getChildCount());
        TextView title = container.findViewById(R.id.native_ad_title);
        TextView callToAction = container.findViewById(R.id.native_ad_call_to_action);
        assertEquals("Test Ad", title.getText().toString());
        assertEquals("Learn More", callToAction.getText().toString());
        // registerViewForInteraction gives every view in its list a click listener.
        assertTrue(title.hasOnClickListeners() && callToAction.hasOnClickListeners());
        LinearLayout adChoices = screen.findViewById(R.id.ad_choices_container);
        assertTrue(adChoices.getChildAt(0) instanceof AdChoicesView);
    }
}
