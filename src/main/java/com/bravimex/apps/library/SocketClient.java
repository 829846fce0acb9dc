/*
 * Runs a line-based text connection over a TCP socket, either one already accepted or one it opens
 * to a host and port. listen blocks the calling thread while it reads lines, passing each trimmed
 * line to the MessageListener along with this client's channel and random uuid. The loop ends when
 * the peer closes, on an error or when stop has been called, and the socket is then closed.
 * sendMessage writes through the writer that listen creates, so it must be called from another
 * thread after listen has started.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

public class SocketClient {

    private PrintWriter writer;
    private BufferedReader reader;
    private Socket socket;
    private boolean failed = false;
    /**
     * volatile so that stop, called on another thread, is seen by the loop in listen.
     */
    private volatile boolean running = false;
    private String currentMessage = null;
    private String host;
    /**
     * Passed with every message so one listener can tell several clients apart.
     */
    private int channel = 0;
    private String uuid;

    public String getUuid(){

        return uuid;

    }

    /**
     * host stays null for an accepted socket, so log lines leave out the address.
     */
    public SocketClient(Socket socket){

        this.socket = socket;
        uuid = UUID.randomUUID().toString();


        Log.d("New Client", "Client connected with a socket!");

    }


    /**
     * A connection failure does not throw. It sets failed and leaves socket null, so listen()
     * then ends at once, marked failed.
     */
    public SocketClient(String address,int port){

        uuid = UUID.randomUUID().toString();
        host = address;

        try {

            socket = new Socket(address,port);

        } catch (IOException e) {

            e.printStackTrace();
            failed = true;
            socket = null;

        }

        Log.d("New Client", "Client connected with address!");

    }


    public void setChannel(int channelTemp){

        channel = channelTemp;

    }


    public static interface MessageListener{

        public void onMessage(int channel,String message, String uuid);


    }


    private MessageListener messageListener = null;

    public void setMessageListener(MessageListener listener){

        messageListener = listener;

    }


    public void sendMessage(String text){

        if(host != null) {

            Log.d("Socket Message", "Sending (" + host + "): " + text);

        }else{

            Log.d("Socket Message", "Sending: " + text);


        }

        // The writer exists only once listen has started. Before that, or after a write error that
        // checkError reports, the text is dropped and an error is logged.
        if(writer != null && !writer.checkError()){

            writer.println(text);
            writer.flush();

        }else{

            Log.e("Socket Message","SEND FAIL!");

        }


    }


    public boolean hasFailed(){

        return failed;

    }

    public boolean isRunning(){

        return running;

    }

    /**
     * readLine blocks, so the loop notices this only after the next line arrives or the connection
     * closes.
     */
    public void stop(){

        running = false;

    }


    public void listen(){

        running = true;

        if(host != null) {

            Log.d("Socket Start", "Running Socket Client (" + host + ")");

        }else{

            Log.d("Socket Start", "Running Socket Client from Existing Socket");


        }


        try {

            // Auto-flush is on, so each println is sent at once.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));


            while(running){

                // A null result means the peer closed, which ends the loop.
                currentMessage = reader.readLine();

                if(currentMessage == null){

                    break;

                }

                if(messageListener != null){

                    messageListener.onMessage(channel,currentMessage.trim(),uuid);


                }

                Log.d("Client Message",currentMessage);

                currentMessage = null;

            }


        } catch (Exception e) {

            e.printStackTrace();
            failed = true;
            running = false;



        }


        // Reached on every exit path, so isRunning turns false once the loop ends for any reason.
        running = false;


        try {

            if(socket != null) socket.close();

        } catch (IOException e) {

            e.printStackTrace();
            failed = true;

        }

        socket = null;

    }



}
