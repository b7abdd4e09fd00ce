/*
 * Runs rclone as a WebDAV server for each test as a JUnit rule, and stops it afterwards. before()
 * picks a free port, launches the process and polls until the port answers, and only then sets
 * root. after() stops the process before deleting the temporary folder.
 */
package app.dav.client.impl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/** A real WebDAV server for tests: rclone serving a temporary folder on loopback, user jo, password secret. */
public class WebDavServer extends ExternalResource {

    private final TemporaryFolder tmp = new TemporaryFolder();
    private Process server;
    /** The served root, "http://127.0.0.1:port/". */
    public String root;

    @Override
    protected void before() throws Exception {
        tmp.create();
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed before rclone
        // starts, so rclone can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("rclone", "serve", "webdav", tmp.newFolder("served").getPath(),
                "--addr", "127.0.0.1:" + port, "--user", "jo", "--pass", "secret")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "rclone.log")).start();
        // Tries to connect every 100 ms. It gives up after 101 failed attempts, about ten seconds,
        // or at once if the process has already exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i == 100 || !server.isAlive()) {
                    throw new IllegalStateException("rclone serve webdav did not start", e);
                }
                Thread.sleep(100);
            }
        }
        root = "http://127.0.0.1:" + port + "/";
    }

    @Override
    protected void after() {
        server.destroy();
        try {
            // Waits for rclone to exit, so the folder below is deleted only after the server has
            // stopped.
            server.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        tmp.delete();
    }
}
