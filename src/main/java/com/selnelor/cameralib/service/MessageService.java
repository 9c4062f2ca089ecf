package com.selnelor.cameralib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnelor.cameralib.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Receives the events the camera pushes to its registered clients and hands each to the screens.
 *
 * Transport: a TCP server on PORT, bound to all of the phone's addresses (the camera pushes to the
 * address the client registered with, client.cgi?&-operation=register&-ip=...). The camera opens
 * one connection per event, writes the event body and closes; the body is read to EOF (at most
 * MAX_BODY bytes, READ_TIMEOUT_MS per read). Nothing is written back.
 *
 * Body: the key/value form of StringParser, the pairs SyncMessageManager reads, e.g.
 * eventid="STATEMNG_START" arg1="..." arg2="..." payload="..." result="SUCCESS".
 *
 * Each non-empty body is broadcast unchanged, inside this app only, as ACTION with the String
 * extra EXTRA_DATA.
 */
public class MessageService extends Service {
    private static final String TAG = "MessageService";
    public static final int PORT = 8001;
    public static final String ACTION = "com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION";
    public static final String EXTRA_DATA = "data";
    private static final int MAX_BODY = 64 * 1024;
    private static final int READ_TIMEOUT_MS = 5000;

    private volatile ServerSocket serverSocket;
    private volatile boolean destroyed;
    private volatile Thread listenThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (listenThread == null) {
            listenThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            }, TAG);
            listenThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        close(serverSocket);
    }

    private static void close(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogHelper.e(TAG, "close: " + e.getMessage());
            }
        }
    }

    private void listen() {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT));
        } catch (IOException e) {
            LogHelper.e(TAG, "cannot listen on " + PORT + ": " + e.getMessage());
            // The next start tries again.
            listenThread = null;
            return;
        }
        serverSocket = server;
        if (destroyed) {
            close(server);
            return;
        }
        LogHelper.d(TAG, "listening on " + PORT);
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                client.setSoTimeout(READ_TIMEOUT_MS);
                String body = readBody(client.getInputStream());
                if (!body.trim().isEmpty()) {
                    Intent intent = new Intent(ACTION);
                    intent.setPackage(getPackageName());
                    intent.putExtra(EXTRA_DATA, body);
                    sendBroadcast(intent);
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LogHelper.e(TAG, "event: " + e.getMessage());
                }
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while (out.size() < MAX_BODY && (len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
