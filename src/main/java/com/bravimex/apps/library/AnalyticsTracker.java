/*
 * Sends usage hits to the Google Analytics collect endpoint: events, app screen views and
 * transactions. The constructor resolves an installer package and loads or creates a persistent
 * random client id, which every hit carries. The public track methods build key/value payloads and
 * give each one to a new HitSender background task, which encodes it with buildQuery and POSTs it.
 * Sending is fire-and-forget, so results and failures never reach the caller. Some methods also
 * copy a hit to a second fixed tracking id.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AnalyticsTracker {

    private Context context = null;
    private String trackingId = null;
    private String appName = null;
    private String appVersion = null;
    private String packageName = null;
    /**
     * Package name of the installing store, or a fallback picked from the edition code; it is sent
     * as aiid only when it contains a dot.
     */
    private String installerPackage = null;

    /**
     * Random UUID persisted under "ah_uuid" in "ah_prefs", so the same id travels in every hit
     * from this installation across runs.
     */
    private String clientId = null;
    private SharedPreferences prefs = null;

    public AnalyticsTracker(Context context, String gaTrackingId, String appName, String appVersion, String edition) {
        this.context = context;
        this.trackingId = gaTrackingId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.packageName = this.context.getPackageName();
        this.installerPackage = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());

        // When the platform reports no usable installer (null, or a name without a dot), edition
        // "1", "2" or "3" picks a fixed store package name. Any other edition leaves the reported
        // value in place, possibly null.
        if (this.installerPackage == null || !this.installerPackage.contains(".")) {
            if ("1".equals(edition)) {
                this.installerPackage = "com.bravimex.market";
            }

            if ("2".equals(edition)) {
                this.installerPackage = "com.android.vending";
            }

            if ("3".equals(edition)) {
                this.installerPackage = "com.amazon.venezia";
            }
        }

        prefs = context.getSharedPreferences("ah_prefs", Context.MODE_PRIVATE);
        this.clientId = prefs.getString("ah_uuid", "0");

        // "0" is the default for a missing key, so the first run generates a UUID and saves it.
        // apply writes asynchronously, but the id is already in memory for this instance.
        if (clientId.contentEquals("0")) {
            clientId = UUID.randomUUID().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ah_uuid", clientId);
            editor.apply();
        }

    }

    public void ignore(String action, String label) { }

    public void trackInstall(String editionString) {
        // installFlag becomes 1 after the first call, so install events go out once until the
        // preferences are cleared, whether or not the hits actually reach the server.
        int installFlag = prefs.getInt("installFlag", 0);
        if (installFlag == 0) {
            sendEvent(this.trackingId, "Installation", "Edition", editionString);
            sendEvent("UA-00000000-16", "Installation", "Edition", editionString);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("installFlag", 1);
            editor.apply();

            // The package check event follows only when the package name is non-blank.
            if (this.packageName != null) {
                if (this.packageName.trim().length() > 0) {
                    sendEvent(this.trackingId, "Package Check", "Android", this.packageName);
                }
            }

        }
    }

    public void trackScreen(String trackingId, String appPage) {
        sendScreenView(trackingId, appPage);
    }


    public void trackTransaction(String skuName, String edition, Double price)
    {
        Random transactionIdRand = new Random();
        // nextInt(8999) yields 0 to 8998, so ids run from "t1000" to "t9998". Both copies of one
        // transaction share the id, but separate calls can repeat one.
        String transactionId = "t" + Integer.toString(1000 + transactionIdRand.nextInt(8999));

        sendTransaction(this.trackingId, price, transactionId, edition);
        sendTransaction("UA-00000000-17", price, transactionId, edition);
    }


    public void trackEvent(String category, String event, String label, boolean sendLegacy) {

        sendEvent(trackingId, category, event, label);
        if (sendLegacy) {
            sendEvent("UA-00000000-16", category, event, label);
        }
    }

    public void trackAppView(String pageName, boolean sendLegacy) {
        sendScreenView(trackingId, pageName);
        if (sendLegacy) {
            // The copy sent to the second id uses appName, not pageName, as the screen name.
            sendScreenView("UA-00000000-16", this.appName);
        }
    }

    /**
     * Each hit gets its own single-use task. doInBackground posts the first payload in its array
     * off the main thread, and nothing here reads the returned first line of the response.
     */
    private class HitSender extends AsyncTask {

        protected String postHit(List<Pair<String, String>>... params) {

            try {
                URL obj = new URL("https://www.google-analytics.com/collect");
                final HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);


                // Set query
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is the form-encoded payload. The output is closed before the response
                // is read, which completes the request.
                writer.write(buildQuery(params[0]));
                writer.flush();
                writer.close();
                os.close();

                // Start Query
                conn.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = reader.readLine();
                reader.close();
                conn.disconnect();
                return line;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postHit((List[]) objects);
        }
    }

    /**
     * Joins pairs as key=value with "&" and UTF-8 URL-encodes both sides, so
     * [("v","1"),("cd","Main Menu")] becomes "v=1&cd=Main+Menu". An empty list gives an empty
     * string.
     */
    private String buildQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }


    private void sendTransaction(String trackingId, Double price, String transactionId, String edition)
    {
        // Revenue is 70 percent of price, so a price of 2.0 gives tr "1.4". Tax and shipping are
        // always "0.00" and the currency is USD. price must not be null, because it is unboxed
        // here.
        Double costTotal = price * 0.70;

        List<Pair<String, String>> payload = new ArrayList<Pair<String, String>>();
        payload.add(new Pair("v", "1"));
        payload.add(new Pair("tid", trackingId));
        payload.add(new Pair("cid", clientId));
        payload.add(new Pair("t", "transaction"));
        payload.add(new Pair("an", this.appName));
        payload.add(new Pair("av", this.appVersion));
        payload.add(new Pair("ti", transactionId));
        payload.add(new Pair("ta", edition));
        payload.add(new Pair("tr", Double.toString(costTotal)));
        payload.add(new Pair("ts", "0.00"));
        payload.add(new Pair("tt", "0.00"));
        payload.add(new Pair("c", "USD"));

        HitSender hitSender  = new HitSender();
        hitSender.execute(new List[]{payload});
    }


    private void sendEvent(String trackingId, String category, String action, String label)
    {
        List<Pair<String, String>> payload = new ArrayList<Pair<String, String>>();
        payload.add(new Pair("v", "1"));
        payload.add(new Pair("tid", trackingId));
        payload.add(new Pair("cid", clientId));
        payload.add(new Pair("t", "event"));
        payload.add(new Pair("an", this.appName));
        payload.add(new Pair("av", this.appVersion));
        payload.add(new Pair("ec", category));
        payload.add(new Pair("ea", action));
        payload.add(new Pair("el", label));

        HitSender hitSender  = new HitSender();
        hitSender.execute(new List[]{payload});
    }

    private void sendScreenView(String trackingId, String pageName)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width =size.x;
        int height =size.y;

        // Resolution is the default display's width and height in pixels joined by "x", so 1080 by
        // 1920 gives "1080x1920".
        String resolution = Integer.toString(width) + "x" + Integer.toString(height);

        List<Pair<String, String>> payload = new ArrayList<Pair<String, String>>();
        payload.add(new Pair("v", "1"));
        payload.add(new Pair("tid", trackingId));
        payload.add(new Pair("cid", clientId));
        payload.add(new Pair("t", "appview"));
        payload.add(new Pair("an", this.appName));
        payload.add(new Pair("av", this.appVersion));
        payload.add(new Pair("cd", pageName));
        payload.add(new Pair("sr", resolution));

        // aiid is added only for a dotted installer name, the same test the constructor uses
        // before it falls back to the edition code.
        if (this.installerPackage != null) {
            if (this.installerPackage.trim().contains(".")) {
                payload.add(new Pair("aiid", this.installerPackage));
            }
        }

        HitSender hitSender  = new HitSender();
        hitSender.execute(new List[]{payload});
    }


}
