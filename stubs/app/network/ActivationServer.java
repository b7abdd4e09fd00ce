package app.network;

import java.io.IOException;

/**
 * Stand-in for the activation server, which can't be had here (the code names no host): it
 * refuses every code, as an unreachable server does.
 */
public class ActivationServer {

    public static String activate(String code) throws IOException {
        throw new IOException("refused");
    }
}
