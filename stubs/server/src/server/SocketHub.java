package server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the OneDollar app's own socket.io server (netty-socketio on 127.0.0.1:8766). A client connects
 * with ?token=<API token>; "join"/"leave" (payload: product id) enter and leave a product's comment room;
 * "chat message" carries a Comment or a Message as a JSON text (the app casts args[0] to String).
 */
public class SocketHub {
    final Store store;
    final SocketIOServer server;
    /** Connected clients and the user id their handshake token belongs to. */
    final Map<SocketIOClient, Integer> userOf = new ConcurrentHashMap<>();

    SocketHub(Store store) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(ApiServer.SOCKET_PORT);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                String token = client.getHandshakeData().getSingleUrlParam("token");
                Store.User user;
                synchronized (SocketHub.this.store) {
                    user = token == null ? null : SocketHub.this.store.tokens.get(token);
                }
                if (user != null) userOf.put(client, user.id);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                userOf.remove(client);
            }
        });
        server.addEventListener("join", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object productId, AckRequest ack) {
                client.joinRoom(room(productId));
            }
        });
        server.addEventListener("leave", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object productId, AckRequest ack) {
                client.leaveRoom(room(productId));
            }
        });
    }

    static String room(Object productId) {
        return "product_" + (productId instanceof Number ? ((Number) productId).intValue() : String.valueOf(productId).trim());
    }

    void start() {
        server.start();
    }

    /** A product comment, to everyone in the product's room. */
    void toRoom(int productId, Object comment) {
        server.getRoomOperations(room(productId)).sendEvent("chat message", ApiServer.GSON.toJson(comment));
    }

    /** A private message, to every socket of the given users. */
    void toUsers(Object message, int... userIds) {
        String text = ApiServer.GSON.toJson(message);
        for (Map.Entry<SocketIOClient, Integer> e : userOf.entrySet()) {
            for (int id : userIds) {
                if (e.getValue() == id) {
                    e.getKey().sendEvent("chat message", text);
                    break;
                }
            }
        }
    }
}
