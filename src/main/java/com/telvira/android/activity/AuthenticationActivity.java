/*
 * Sign-in runs on two threads. startAuthentication binds the loopback server, starts awaitRedirect
 * on an AsyncTaskRunner thread, and only then opens the page. That worker serves one request,
 * closes the server and, when the request carries a code, gets the token and posts the result
 * back. The launcher callback on the main thread reports failure when the page returns without a
 * code; codeReceived is the flag the two threads share.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.telvira.android.base.ExtendedActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.cloud.CloudAuthenticator;
import app.log.AppLog;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import signin.GoogleSignInHelper;

/**
 * Base of the screens that sign in to a cloud drive. The authorization page opens in a Custom Tab
 * and redirects to http://localhost:8260/onejotter?code=...; this screen listens on that port,
 * trades the code for a token with the authenticator and reports the result (empty on failure) to
 * the authenticator's listener. Also takes the result of the Google sign-in.
 */
public class AuthenticationActivity extends ExtendedActivity {

    private static final int REDIRECT_PORT = 8260;
    private CloudAuthenticator authenticator;
    private ServerSocket redirectServer;
    /**
     * It is written on the worker thread and read by the launcher callback on the main thread,
     * hence volatile.
     */
    private volatile boolean codeReceived;

    /**
     * Registered as a field because registerForActivityResult must run before the activity is
     * started.
     */
    private final ActivityResultLauncher<Intent> authLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The page was closed; without a code the authorization failed.
        if (!codeReceived) {
            closeRedirectServer();
            authenticator.notifyListener("");
        }
    });

    public void startAuthentication(CloudAuthenticator authenticator) throws Exception {
        this.authenticator = authenticator;
        // Frees the port held by an earlier attempt so that binding again does not fail. The
        // earlier attempt's blocked accept then throws, and the exception is logged.
        closeRedirectServer();
        codeReceived = false;
        // The backlog is one and the server is bound to the loopback address, so only a connection
        // from this device is accepted.
        redirectServer = new ServerSocket(REDIRECT_PORT, 1, InetAddress.getByName("127.0.0.1"));
        // A local copy, so the worker closes the server it was given even if a later call replaces
        // the field.
        final ServerSocket server = redirectServer;
        AsyncTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                awaitRedirect(server, authenticator);
            }
        });
        authenticator.openAuthPage(this, authLauncher);
    }

    /**
     * Answers the browser's redirect and, when it carries a code, trades it for a token.
     */
    private void awaitRedirect(ServerSocket server, CloudAuthenticator authenticator) {
        String code = null;
        try (Socket socket = server.accept()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            if (requestLine != null && requestLine.split(" ").length > 1) {
                code = Uri.parse("http://localhost" + requestLine.split(" ")[1]).getQueryParameter("code");
            }
            codeReceived = code != null;
            byte[] body = "<html><body>You can close this page now.</body></html>".getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Content-Length and Connection: close let the browser finish the page before the
            // socket is closed.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            try {
                // Each server takes one redirect, and it is closed here whether the exchange
                // worked or not.
                server.close();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        if (code != null) {
            // Runs on the worker thread. The body that createBody builds from the code goes to
            // refreshAccessToken, and its return value reaches the listener unchanged.
            final String result = authenticator.refreshAccessToken(authenticator.getAccessToken(), "", authenticator.createBody(code));
            AsyncTaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    authenticator.notifyListener(result);
                }
            });
        }
    }

    private synchronized void closeRedirectServer() {
        try {
            if (redirectServer != null) {
                redirectServer.close();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (GoogleSignInHelper.REQUEST_SIGN_IN == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The sync-with-Google-Drive setting follows the sign-in outcome, and a failure is
            // also logged.
            AppSettings.setSynchronizeWithGoogleDrive(task.isSuccessful());
            if (!task.isSuccessful()) {
                AppLog.logException(task.getException());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the server first, so a waiting accept ends and the port is released along with
        // the screen.
        closeRedirectServer();
        super.onDestroy();
    }
}
