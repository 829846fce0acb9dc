/*
 * Runs a TCP message hub. serve blocks accepting connections, wraps each one in a SocketClient
 * keyed by its UUID, and runs that client's listen loop on its own ClientThread. Client messages
 * arrive through clientListener, which either relays them through dispatchMessage or hands them
 * only to the MessageListener, depending on relayMode. stop, called from another thread, clears
 * the running flag, stops every client and closes the server socket so that the blocked accept
 * returns. A bind failure in the constructor is reported through isFailed rather than thrown.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class MessageServer {

    private int delay = 0;
    private boolean failed = false;
    /**
     * volatile because stop runs on a different thread from serve's loop and must be seen there.
     */
    private volatile boolean running = false;
    private boolean relayMode = false;
    /**
     * Concurrent because serve adds clients while client threads iterate the map in
     * dispatchMessage. Clients that are no longer running are skipped when sending.
     */
    private ConcurrentHashMap<String, SocketClient> clients = new ConcurrentHashMap<String, SocketClient>();
    private ServerSocket serverSocket;
    private MessageListener listener = null;

    private SocketClient.MessageListener clientListener = new SocketClient.MessageListener() {
        @Override
        public void onMessage(int id, String cmd, String uuid) {
            // In relay mode, dispatchMessage forwards the text to every other client and then
            // gives the listener the trimmed text. Otherwise only the listener sees it.
            if (relayMode) {
                dispatchMessage(cmd, uuid, null);
            } else if (listener != null) {
                listener.onMessage(cmd.trim(), uuid);
            }
        }
    };

    public static class ClientThread extends Thread {

        private SocketClient client;

        public ClientThread(SocketClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            Log.d("Client Thread", this.client.getUuid() + " is running!");
            this.client.listen();
            Log.d("Client Thread", this.client.getUuid() + " is dead!");
        }
    }


    public MessageServer(int port) {
        try {
            // If binding fails, failed is set and serverSocket stays null. A later serve then
            // throws at accept, its catch records the failure, and the loop ends.
            this.serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            this.failed = true;
            this.serverSocket = null;
        }
    }

    public void setDelay(int milliseconds) {
        this.delay = milliseconds;
    }

    public void setRelayMode(boolean relay) {
        this.relayMode = relay;
    }

    public void setListener(MessageListener msgListener) {
        this.listener = msgListener;
    }

    /**
     * Sends message to every running client except the sender, or only to targetUUID when one is
     * given. With clients A, B and C, ("hi", "A", null) reaches B and C, and ("hi", "server", "B")
     * reaches only B.
     */
    public void dispatchMessage(String message, String fromUUID, String targetUUID) {

        if (message == null) return;

        Log.d("Got Message", message);

        // A null sender is logged but is neither forwarded nor reported.
        if (fromUUID == null) return;
        for (String uuid :this.clients.keySet()) {
            if (uuid.contentEquals(fromUUID)) continue;
            if (targetUUID != null) {
                if (!uuid.contentEquals(targetUUID)) continue;
            }

            SocketClient target = this.clients.get(uuid);
            if (target.isRunning()) {
                target.sendMessage(message);
            }
        }

        // A sender id of "server" is forwarded to clients but not reported back to the listener.
        if (!fromUUID.contentEquals("server")) {
            if (this.listener != null) {
                this.listener.onMessage(message.trim(), fromUUID);
            }
        }
    }


    public boolean isFailed() {
        return this.failed;
    }

    public int getDelay() {
        return this.delay;
    }


    public void stop() {
        // running is cleared first, so the exception that closing the socket causes in accept is
        // not treated as a failure.
        this.running = false;

        for (SocketClient c : this.clients.values()) {
            c.stop();
        }

        ServerSocket socket = this.serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void serve() {

        this.running = true;

        while (this.running) {
            try {
                Socket socket = this.serverSocket.accept();
                SocketClient client = new SocketClient(socket);
                String uuid = client.getUuid();
                client.setMessageListener(this.clientListener);

                Log.d("Connected", socket.getInetAddress().toString() + " : " + uuid);

                this.clients.put(uuid, client);

                ClientThread thread = new ClientThread(client);
                thread.start();
            } catch (Exception e) {
                // stop() closes the socket to end accept(); that is no failure.
                if (this.running) {
                    e.printStackTrace();
                    this.failed = true;
                }
                this.running = false;
            }
        }

        // After the loop the socket is closed and dropped (closing it again after stop has no
        // effect), so calling serve again fails at accept.
        this.running = false;

        try {
            if (this.serverSocket != null) this.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.failed = true;
        }
        this.serverSocket = null;

    }

    public interface MessageListener {
        void onMessage(String cmd, String uuid);
    }

}
