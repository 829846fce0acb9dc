/*
 * Finds scan servers on the local network and sends them scan and raw-print requests over HTTP.
 * Construction probes every host of the device's /24 subnet on port 2734 in separate threads. Each
 * host that answers is added to servers and asked for its capabilities, which fill in its name,
 * raw-print settings and scanners. requestScan and printRaw look up a server in that list and post
 * a command through ServerRequestTask, whose result is handled on the main thread. A scan result
 * goes to a single stored ScanCallback.
 */
package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScannerDiscovery {


    /**
     * Written by probe threads under a lock on this list and read by getServers, requestScan and
     * printRaw.
     */
    private final ArrayList<ScannerServer> servers = new ArrayList<>();


    /**
     * Discovery starts right away and runs in the background, so servers fills in over time after
     * the constructor returns.
     */
    public ScannerDiscovery(){

        startDiscovery();

    }


    private  void startDiscovery(){

        String localIp = NetworkUtils.getLocalIpAddress();

        if(localIp == null){

            return;

        }

        String[] ipParts = localIp.split("\\.");

        // An address with fewer than three dot-separated parts cannot form a /24 prefix, so
        // discovery stops.
        if(ipParts.length<3){

            return;

        }

        String baseUrl = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + ".";

        // probe every host of the local /24 subnet on port 2734
        for(int i=1;i<256;i++){

            String currentAddress = "http://" + baseUrl + Integer.toString(i) + ":2734";

            ServerProbe sp = new ServerProbe(currentAddress);
            sp.start();

        }

    }


    /**
     * Returns the list itself, which keeps growing as probes answer.
     */
    public ArrayList<ScannerServer> getServers(){

        return servers;

    }


    /**
     * Holds only one pending scan callback. A later requestScan replaces it, and the first
     * scanimage result to arrive is delivered to it and clears it.
     */
    private ScanCallback listener;

    public void requestScan(Scanner scanner,String source,ScanCallback cb){

        listener = cb;

        if(source == null){
            source = "default";
        }


        if(scanner != null) {

            for (int i = 0; i < servers.size(); i++) {

                // Scanner does not override equals, so a match needs the same Scanner object taken
                // from this discovery's server list.
                if (servers.get(i).getScanners().contains(scanner)) {

                    ScannerServer server = servers.get(i);


                    try {

                        JSONObject scanParams = new JSONObject();

                        scanParams.put("scanner", scanner.getId());
                        scanParams.put("source", source);

                        String scanSettings = scanParams.toString();

                        // Posts a JSON body such as {"scanner":"<id>","source":"default"} to the
                        // server's /scanimage path.
                        new ServerRequestTask(server, "scanimage", scanSettings).execute();

                    } catch (Exception ex) {

                        ex.printStackTrace();

                    }


                    // Stops at the first server that owns the scanner; the callback is answered
                    // later, when the task finishes.
                    return;
                }

            }
        }

        // A null scanner, or one no server owns, is answered at once with a null result.
        if(listener != null) {

            listener.onResult(null);

        }

        listener = null;

    }


    public void printRaw(String address,String printText){

        Log.d("AALSRH","PRINT RAW: " + address);
        Log.d("AALSRH","PRINT RAW: " + printText);

        for (int i = 0; i < servers.size(); i++) {

            ScannerServer server = servers.get(i);

            if(server.getBaseUrl().contentEquals(address)){

                new ServerRequestTask(server,"printraw",printText).execute();

            }

        }

    }




    /**
     * Runs one HTTP command against one server. The request runs on a background thread, and
     * handleResult runs on the main thread through onPostExecute.
     */
    private class ServerRequestTask extends AsyncTask<List<Pair>, Void, String> {

        private String command;
        private String payload;
        private ScannerServer server;

        public ServerRequestTask(ScannerServer server,String command,String payload){

            this.command = command;
            this.server = server;
            this.payload = payload;


            Log.d("AALSRH","INTERFACE METHOD: " + this.command);

        }


        protected String sendRequest(List<Pair>... params) {

            // If anything in the request throws, the result is "fail", not null.
            String response = "fail";


            try{


                String address = server.getBaseUrl() + "/" + command;

                Log.d("AALSRH","TRYING: " + address);


                URL url = new URL(address);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoOutput(true);

                // 120000 ms is a 2-minute connect timeout; no read timeout is set.
                urlConnection.setConnectTimeout(120000);


                // A non-null payload is sent as a UTF-8 POST body. The capabilities request has no
                // payload, so no body is written for it.
                if(payload!=null){

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    OutputStream os = urlConnection.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    writer.flush();
                    writer.close();
                    os.close();



                }

                urlConnection.connect();



                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));

                // Only the first line of the response is read; anything after it is ignored.
                response = in.readLine();

                in.close();
                urlConnection.disconnect();

                Log.d("AALSRH","GOT BACK: " + response);



            }catch(Exception ex){

                ex.printStackTrace();

            }




            return response;
        }


        protected void handleResult(String result){

            if (result != null) {

                // Any non-null result is passed on, so a failed request delivers the string "fail"
                // to the callback.
                if (command.contentEquals("scanimage")) {

                    if (listener != null) {

                        listener.onResult(result);
                        listener = null;

                    }
                }

                if (command.contentEquals("capabilities")) {


                    try {


                        // A missing key or a non-JSON result such as "fail" throws and is caught.
                        // Fields set before the failure keep their new values.
                        JSONObject json = new JSONObject(result);

                        server.setServerName(json.getString("server"));
                        server.setRawPrintEnabled(json.getBoolean("rawPrint"));

                        if (server.isRawPrintEnabled()) {

                            server.setRawPrintName(json.getString("rawPrintName"));
                            server.setRawPrintConfig(json.getString("rawPrintConfig"));

                        }

                        JSONArray devices = json.getJSONArray("scanners");

                        // An empty scanners array leaves the server's earlier scanner list in
                        // place.
                        if (devices.length() > 0) {


                            server.clearScanners();

                            for (int i = 0; i < devices.length(); i++) {

                                JSONObject deviceJson = devices.getJSONObject(i);

                                Scanner scanner = new Scanner();
                                scanner.setName(deviceJson.getString("name"));
                                scanner.setId(deviceJson.getString("id"));
                                scanner.setFeeder(deviceJson.getBoolean("hasFeeder"));
                                scanner.setFlatbed(deviceJson.getBoolean("hasFlatbed"));

                                // Devices reporting neither a feeder nor a flatbed are dropped.
                                if (scanner.hasFeederFlag() || scanner.hasFlatbedFlag()) {

                                    server.addScanner(scanner);

                                }

                            }

                        }

                        Log.d("AALSRH", "PARSE SUCCESS: " + server.getServerName());

                    }catch(Exception ex){

                        ex.printStackTrace();

                    }

                }
            }

        }

        @Override
        protected String doInBackground(List<Pair>... params) {


                return sendRequest(params);


        }

        @Override
        protected void onPostExecute(String result) {

            handleResult(result);
        }
    }






    /**
     * Treats a host as a scan server when a plain request to its address returns a readable
     * response. Any exception, such as a refused connection, silently skips the host.
     */
    public class ServerProbe extends Thread{

        String address;

        public ServerProbe(String currentAddress){

            this.address = currentAddress;

        }


        @Override
        public void run(){


                try{

                    URL url = new URL(address);
                    URLConnection connection = url.openConnection();

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    ScannerServer myServer = new ScannerServer();

                    // The first response line is a provisional name; the capabilities reply later
                    // replaces it with its "server" field.
                    myServer.setServerName(in.readLine());
                    myServer.setBaseUrl(address);

                    in.close();


                    Log.d("AALSRH","FOUND: " + address);


                    // The capabilities request is started before the server is added to the list,
                    // so its scanners fill in only after the reply is parsed.
                    new ServerRequestTask(myServer,"capabilities",null).execute();


                    synchronized (servers) {
                        servers.add(myServer);
                    }




                }catch(Exception ex){

                }


        }
    }


    /**
     * Describes one discovered server: its base URL, reported name, raw-print settings and scanner
     * list.
     */
    public class ScannerServer{

        public void addScanner(Scanner scannerParam){

            scanners.add(scannerParam);

        }


        private boolean rawPrintEnabled;
        private String serverName;
        private String baseUrl;
        private String rawPrintName;
        private String rawPrintConfig;

        public void setRawPrintName(String rawPrintName) {
            this.rawPrintName = rawPrintName;
        }

        public void setRawPrintEnabled(boolean rawPrintEnabled) {
            this.rawPrintEnabled = rawPrintEnabled;
        }

        public boolean isRawPrintEnabled() {
            return rawPrintEnabled;
        }

        public String getRawPrintName() {
            return rawPrintName;
        }

        public void setRawPrintConfig(String rawPrintConfig) {
            this.rawPrintConfig = rawPrintConfig;
        }

        public String getRawPrintConfig() {
            return rawPrintConfig;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getServerName(){
            return serverName;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl(){
            return baseUrl;
        }

        private ArrayList<Scanner> scanners = new ArrayList<>();



        /**
         * Assigns a new list, so any list obtained earlier from getScanners keeps its old
         * contents.
         */
        public void clearScanners(){

            scanners = new ArrayList<>();

        }

        public ArrayList<Scanner> getScanners(){

            return scanners;

        }

    }



    public class Scanner{

        private String name;
        private String id;
        private boolean hasFeeder = false;
        private boolean hasFlatbed = false;


        public String getName(){
            return name;
        }
        public void setName(String nameP){
            this.name=nameP;
        }

        public void setFeeder(boolean feederIsFound){

            hasFeeder = feederIsFound;

        }

        public String getId(){
            return id;
        }

        public void setId(String deviceId){
            id=deviceId;
        }

        public void setFlatbed(boolean flatbedIsFound){

            hasFlatbed = flatbedIsFound;

        }

        public boolean hasFeederFlag(){

            return hasFeeder;

        }

        public boolean hasFlatbedFlag(){

            return hasFlatbed;

        }

    }


    /**
     * documentPath is the first line of the server's scanimage response, null when no server owns
     * the scanner, or "fail" when the request failed.
     */
    public interface ScanCallback{

        public void onResult(String documentPath);

    }


}
