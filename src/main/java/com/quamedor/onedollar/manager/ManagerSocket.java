/*
 * Eagerly created singleton that owns a single socket.io connection, opened with a token put into
 * the configured socket URL. createConnect builds the socket only once and then connects it.
 * disconnect keeps the object, so a later connect reuses it with its old token. clearSocket drops
 * the object, so the next connect builds a new one from the token it is given.
 */
package com.quamedor.onedollar.manager;

import android.text.TextUtils;
import android.util.Log;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.quamedor.onedollar.application.EnviromentConfig;

public class ManagerSocket {
    private static ManagerSocket ourInstance = new ManagerSocket();

    private Socket mSocket;

    public static ManagerSocket getInstance() {
        return ourInstance;
    }

    private ManagerSocket() {
    }

    public void createConnect(String token) {
        try {
            // A null or empty token means no socket is built and nothing connects.
            if (!TextUtils.isEmpty(token)) {
                if (mSocket == null) {
                    // a new connection each time: socket.io reuses a cached one, with the token it was opened with
                    IO.Options options = new IO.Options();
                    options.forceNew = true;
                    // String.format places the token into the socket URL template.
                    mSocket = IO.socket(String.format(EnviromentConfig.getSocketURL(), token), options);
                }
                mSocket.connect();
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed; if creation failed, mSocket stays null.
            Log.d("CommentActivity", "CommentActivity", ex);
        }
    }

    /**
     * When not connected, this goes through createConnect, which reuses an existing socket and
     * ignores the new token; only after clearSocket does a new token take effect.
     */
    public void connect(String token) {
        if (mSocket != null && mSocket.connected()) {
            mSocket.connect();
        } else {
            createConnect(token);
        }
    }

    public void disconnect() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    public void clearSocket() {
        mSocket = null;
    }

    public Socket getSocket() {
        return mSocket;
    }
}
