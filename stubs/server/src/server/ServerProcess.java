package server;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts and stops the stand-in for the OneDollar app's own API server (ApiServer) for tests: a child JVM on the
 * current class path, so that Robolectric's sandbox class loader never loads netty (nor ApiServer: only its name and
 * port constants are used here); fresh seed state per start.
 */
public class ServerProcess {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        if (answers(ApiServer.API_PORT)) throw new IllegalStateException("Port " + ApiServer.API_PORT + " is already in use");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.ApiServer")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                started.destroy();
            }
        }));
        long deadline = System.currentTimeMillis() + 20000;
        while (!answers(ApiServer.API_PORT) || !answers(ApiServer.SOCKET_PORT)) {
            if (!process.isAlive()) throw new IllegalStateException("The API server stopped with code " + process.exitValue());
            if (System.currentTimeMillis() > deadline) {
                stop();
                throw new IllegalStateException("The API server did not start within 20 s");
            }
            Thread.sleep(100);
        }
    }

    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
