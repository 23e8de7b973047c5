/*
 * Looks up a vehicle's registration record by posting the vehicle number, captcha answer, token
 * and cookie received in the launching intent to a web form, then shows the result. The POST runs
 * in a background AsyncTask while a non-cancelable progress dialog is shown. The returned page is
 * checked on the UI thread for known error messages; either a toast is shown and the activity
 * finishes, or setUi pulls fields from fixed table positions into one styled TextView. A floating
 * button shares that text, and a native ad is loaded into its own container on its own schedule.
 */
package com.evlavik.keralavehicle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ScrollingDetails extends AppCompatActivity {
    Toolbar toolbar;
    TextView tv;
    ProgressDialog mProgressDialog;
    /**
     * All four values are copied from intent extras in onCreate and read later by the background
     * task, so onCreate must run before the task starts.
     */
    String captcha, vehicle_num, cookie, token;
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private LinearLayout adView;
    /**
     * Computed per instance from the runtime class, so log lines are tagged with the activity's
     * simple class name.
     */
    String TAG = getClass().getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_details);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Vehicle Details");
        tv = (TextView) findViewById(R.id.textView2);

        // Extras that are absent come back as null; cookie in particular is dereferenced in
        // doInBackground before the try's IOException handler can help.
        Intent i = getIntent();
        cookie = i.getStringExtra("cookie");
        captcha = i.getStringExtra("captcha");
        vehicle_num = i.getStringExtra("vehicle_num");
        token = i.getStringExtra("r_token");

        Context cnt = getApplicationContext();
        // Ad loading is independent of the lookup below: it fills its own container whenever the
        // ad callback fires, before or after the details arrive.
        showNativeAd();

        // The lookup is started once per onCreate, so a configuration change that recreates the
        // activity sends the request again.
        new GetVehicleDetails(cnt).execute();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares whatever the TextView currently holds with promotional lines appended, so
                // pressing it before the lookup finishes shares only those lines plus any
                // placeholder text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, tv.getText().toString()+
                        "Shared Using KL Vehicle Details\n" +
                        "Download it from \n" +
                        "https://play.google.com/store/apps/details?id=com.evlavik.klvehicle");
                startActivity(Intent.createChooser(shareIntent, "Share Vehicle Details"));
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    /*
     * Showing Native Ad
     */
    private void showNativeAd() {

        // The ad is kept in a field because the callbacks below read its title, body and images
        // after loading.
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        // onError and onAdClicked do nothing, so a failed ad leaves the container empty and the
        // page otherwise unaffected.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                nativeAdContainer = (LinearLayout) findViewById(R.id.native_ad_container);
                // The activity is used rather than the application context because the inflated
                // views and the AdChoicesView live in this activity's window.
                LayoutInflater inflater = LayoutInflater.from(ScrollingDetails.this);

                // Add the Ad view into the ad container.
                adView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdContainer, false);
                // Inflated with attachToRoot false and then added by hand, so the layout params
                // come from the container while adView still refers to the ad layout root.
                nativeAdContainer.addView(adView);

                // Create native UI using the ad metadata.
                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
                TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
                Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

                // Set the Text.
                nativeAdTitle.setText(nativeAd.getAdTitle());
                nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                nativeAdBody.setText(nativeAd.getAdBody());
                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

                // Download and display the ad icon.
                NativeAd.Image adIcon = nativeAd.getAdIcon();
                // The icon is fetched and bound by the ad library; the media view below loads its
                // own cover image from the ad.
                NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                // Download and display the cover image.
                nativeAdMedia.setNativeAd(nativeAd);

                // Add the AdChoices icon
                LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                // The AdChoices icon goes into a separate container found in the activity layout,
                // not inside the inflated ad layout.
                AdChoicesView adChoicesView = new AdChoicesView(ScrollingDetails.this, nativeAd, true);
                adChoicesContainer.addView(adChoicesView);

                // Register the Title and Call to Action to the native ad.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(nativeAdCallToAction);
                // Only the title and call-to-action views are registered as clickable, while the
                // whole container is tracked for the ad.
                nativeAd.registerViewForInteraction(nativeAdContainer, clickableViews);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        });

        // Request an ad
        nativeAd.loadAd();

    }

    /**
     * Reads fixed positions of the result page: in the first tbody, row 3 holds the number and
     * rows 5, 9 and 13 each hold a nested table whose second row (index 1) carries owner, tax and
     * vehicle data. Any change to the page layout throws IndexOutOfBoundsException, or
     * NullPointerException if there is no tbody; the caller catches both. Values are taken with
     * html(), so cell markup is passed through into Html.fromHtml rather than escaped.
     */
    private void setUi(Element table) {
        Element tbody1 = table.select("tbody").first();
        // Each select("tr") matches rows at any depth, including rows of nested tables, so these
        // indices count all descendant rows in document order.
        Element tr3 = tbody1.select("tr").get(3);
        Element tr5 = tbody1.select("tr").get(5);
        Element tr9 = tbody1.select("tr").get(9);
        Element tr13 = tbody1.select("tr").get(13);

        // The fourth cell of row 3 holds the number inside font and strong tags.
        Element tr3_td3 = tr3.select("td").get(3);
        String vehicle_Number = tr3_td3.select("font").select("strong").html().toString();

        // select chains on Elements search every matched td and table, so get(1) is the second row
        // found across the nested tables under row 5.
        Element tr5_td0_table0_tbody0_tr1 = tr5.select("td").select("table").select("tr").get(1);
        String owner_name = tr5_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String owner_with_effectFrom = tr5_td0_table0_tbody0_tr1.select("td").get(1).html().toString();
        String owner_guardian = tr5_td0_table0_tbody0_tr1.select("td").get(2).select("div").html().toString();
        String owner_address = tr5_td0_table0_tbody0_tr1.select("td").get(3).select("div").html().toString();
        String owner_dealer = tr5_td0_table0_tbody0_tr1.select("td").get(4).select("div").html().toString();

        Element tr9_td0_table0_tbody0_tr1 = tr9.select("td").select("table").select("tr").get(1);
        String tax_TaxLicenseNo = tr9_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String tax_TaxPaidOn = tr9_td0_table0_tbody0_tr1.select("td").get(1).select("div").html().toString();
        String tax_TaxPaidFrom = tr9_td0_table0_tbody0_tr1.select("td").get(2).select("div").html().toString();
        String tax_TaxPaidTO = tr9_td0_table0_tbody0_tr1.select("td").get(3).select("div").html().toString();
        String tax_TaxAmount = tr9_td0_table0_tbody0_tr1.select("td").get(4).select("div").html().toString();
        String tax_TaxPaidOffice = tr9_td0_table0_tbody0_tr1.select("td").get(5).select("div").html().toString();
        String tax_CESSAmountPaid = tr9_td0_table0_tbody0_tr1.select("td").get(6).select("div").html().toString();
        String tax_CESSPaidDate = tr9_td0_table0_tbody0_tr1.select("td").get(7).select("div").html().toString();


        // Cells 2 and 3 are read without the div step, unlike their neighbours.
        Element tr13_td0_table0_tbody0_tr1 = tr13.select("td").select("table").select("tr").get(1);
        String othr_category = tr13_td0_table0_tbody0_tr1.select("td").get(0).select("div").html().toString();
        String othr_vehicleClass = tr13_td0_table0_tbody0_tr1.select("td").get(1).select("div").html().toString();
        String othr_makerName = tr13_td0_table0_tbody0_tr1.select("td").get(2).html().toString();
        String othr_makerClass = tr13_td0_table0_tbody0_tr1.select("td").get(3).html().toString();
        // Cell 4 of this row is never read; the CC line always shows this fixed text.
        String othr_cc = "Not Available";
        String othr_bhp = tr13_td0_table0_tbody0_tr1.select("td").get(5).select("div").html().toString();
        String othr_body = tr13_td0_table0_tbody0_tr1.select("td").get(6).select("div").html().toString();
        String othr_cylinder = tr13_td0_table0_tbody0_tr1.select("td").get(7).select("div").html().toString();

        // Logs the whole data row of the vehicle table for comparison with the indices used above.
        Log.d(TAG, "Other<br>" + tr13_td0_table0_tbody0_tr1);
        // Each label is wrapped in font color #cc0029 and each value in #000, with blank lines
        // between entries, so the share action later sends plain text with the same ordering.
        tv.setText(Html.fromHtml(
                "<font color=#cc0029>Vehicle Owner<br></font>" +
                        owner_name + "<br><br>" +
                        "<font color=#cc0029>Vehicle Number<br></font>" + vehicle_Number + "<br><br>" +
                        "<font color=#cc0029>Maker Name</font>" +
                        "<br><font color=#000>" + othr_makerName +
                        "</font><br><br><font color=#cc0029>Maker Class</font>" +
                        "<br><font color=#000>" + othr_makerClass +
                        "</font><br><br><font color=#cc0029>Vehicle Class</font>" +
                        "<br><font color=#000>" + othr_vehicleClass +
                        "</font><br><br><font color=#cc0029>Body Type</font>" +
                        "<br><font color=#000>" + othr_body +
                        "</font><br><br><font color=#cc0029>Owns From</font>" +
                        "<br><font color=#000>" + owner_with_effectFrom +
                        "</font><br><br><font color=#cc0029>Guardian</font>" +
                        "<br><font color=#000>" + owner_guardian +
                        "</font><br><br><font color=#cc0029>Address</font>" +
                        "<br><font color=#000>" + owner_address +
                        "</font><br><br><font color=#cc0029>Dealer</font>" +
                        "<br><font color=#000>" + owner_dealer +

                        "</font><br><br><font color=#cc0029>TaxLicenseNo</font>" +
                        "<br><font color=#000>" + tax_TaxLicenseNo +
                        "</font><br><br><font color=#cc0029>Tax Paid On</font>" +
                        "<br><font color=#000>" + tax_TaxPaidOn +
                        "</font><br><br><font color=#cc0029>Tax Paid From</font>" +
                        "<br><font color=#000>" + tax_TaxPaidFrom +
                        "</font><br><br><font color=#cc0029>Tax Paid TO</font>" +
                        "<br><font color=#000>" + tax_TaxPaidTO +
                        "</font><br><br><font color=#cc0029>Tax Amount</font>" +
                        "<br><font color=#000>" + tax_TaxAmount +
                        "</font><br><br><font color=#cc0029>Tax Paid Office</font>" +
                        "<br><font color=#000>" + tax_TaxPaidOffice +
                        "</font><br><br><font color=#cc0029>CESS Amount Paid</font>" +
                        "<br><font color=#000>" + tax_CESSAmountPaid +
                        "</font><br><br><font color=#cc0029>CESS Paid Date</font>" +
                        "<br><font color=#000>" + tax_CESSPaidDate +

                        "</font><br><br><font color=#cc0029>Category </font>" +
                        "<br><font color=#000>" + othr_category +
                        "</font><br><br><font color=#cc0029>CC</font>" +
                        "<br><font color=#000>" + othr_cc +
                        "</font><br><br><font color=#cc0029>BHP</font>" +
                        "<br><font color=#000>" + othr_bhp +
                        "</font><br><br><font color=#cc0029>Cylinder</font>" +
                        "<br><font color=#000>" + othr_cylinder +
                        "</font><br><br><font color=#cc0029>"
        ));
    }


    /**
     * Short toast on this activity; callers in the task invoke it on the UI thread before
     * finishing.
     */
    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }


    /**
     * Mirrors any title set through the activity onto the support action bar, which replaces the
     * default title bar here.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }


    /**
     * Runs the form POST off the main thread; parsing and view updates are posted back with
     * runOnUiThread, and onPostExecute only closes the dialog.
     */
    private class GetVehicleDetails extends AsyncTask<Void, Void, Void> {

        Context context;

        private GetVehicleDetails(Context context) {
            // Keeps the application context rather than the activity; the task itself still
            // reaches the activity through the outer-class reference.
            this.context = context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable by back press or outside touch, so the user waits until onPostExecute
            // dismisses it.
            mProgressDialog = new ProgressDialog(ScrollingDetails.this);
            mProgressDialog.setMessage("Loading...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                    // Splits on '=' only to log the part before the first '='; a null cookie
                    // throws NullPointerException, which the IOException handler below does not
                    // catch.
                    String [] Cookies = cookie.toString().split("=");
                    // Only the cookie name is logged, never its value
                    Log.d(TAG, Cookies[0]);
                // The endpoint can be overridden through the kmvd.url system property, otherwise
                // the built-in address is used for both target and referrer.
                final String url=System.getProperty("kmvd.url", "https://smartweb.keralamvd.gov.in/kmvdnew/services/registration/registrationnew.php");
                // Trimmed before use because stray whitespace would end up inside the Cookie
                // header value.
                cookie = cookie.trim();
                // Sends the cookie header with form fields r_token, regfield (the vehicle number),
                // an empty chsis, captcha and Submit; post() returns the parsed page or throws
                // IOException on network failure or an error HTTP status.
                final Document doc = Jsoup.connect(url).referrer(url).header("Cookie",cookie)
                        .data("r_token",token)
                        .data("regfield",vehicle_num)
                        .data("chsis","")
                        .data("captcha",captcha)
                        .data("Submit","Get").post();
                // Serialized here so the runnable can search the page text for the error messages
                // while doc is still used for parsing.
                final String responseBody = doc.toString();

                // Toasts, finish() and setUi all touch the UI, so the outcome is handled on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, responseBody);
                        // The site re-shows its captcha prompt on a wrong answer, so this text
                        // marks a rejected captcha.
                        if (responseBody.toString().contains("Enter the Characters Shown!!!")) {
                            Log.d(TAG, "Ivalid Captcha");
                            showToast("Invalid Captcha");
                            finish();
                        } else if (responseBody.toString().contains("The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!")) {
                            Log.d(TAG, "Invalid Register Number");
                            showToast("Invalid Register Number");
                            finish();
                        } else if (responseBody.toString().contains("The RC of the vehicle is not issued by authority... Please Contact Your Concerned RT0 !!!!")) {
                            Log.d(TAG, "Invalid Register Number");
                            showToast("Please Retry");
                            finish();
                        } else {
                            try {
                                // The second table in the whole document is expected to be the
                                // results table.
                                Element table = doc.select("table").get(1);

                                Log.d(TAG, table.html().toString());
                                // Any mismatch in the expected structure surfaces here as an
                                // exception and falls into the retry path.
                                setUi(table);
                            } catch (IndexOutOfBoundsException | NullPointerException e) {
                                // Not the result page, e.g. the session expired
                                Log.d(TAG, "Unexpected Page");
                                showToast("Please Retry");
                                finish();
                            }
                        }
                    }
                });
            } catch (IOException e) {
                // Network and HTTP failures end the activity without a toast; finish() is called
                // from the background thread.
                Log.d(TAG, ": Invalid Credential");
                e.printStackTrace();
                finish();
            }
            // Returns nothing; results reach the UI only through the posted runnable.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns, whether the request succeeded,
            // failed or led to finish().
            mProgressDialog.dismiss();
        }
    }
}
