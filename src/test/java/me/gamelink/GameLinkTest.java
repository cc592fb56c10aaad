/*
 * Checks what host start-up and several GameLink commands pass to the native side, waiting for the
 * expected lines after each step. Covered are the start-up folders, network state codes, HTTP
 * requests answered as event 9, the speech folder and text encryption round trips.
 */
package me.gamelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;

public class GameLinkTest extends HostHarness {

    @Test
    public void startLoadsNativeSideAndMakesFolders() throws Exception {
        waitFor("native: setPackageName com.touchyoo.twmj");
        waitFor("native: init");
        assertTrue(new File(app.getExternalCacheDir(), "uploads").isDirectory());
        assertTrue(new File(app.getExternalCacheDir(), "downloads").isDirectory());
        // The upload path is the uploads folder under the external cache directory plus a trailing
        // slash, so callers append file names directly.
        assertEquals(new File(app.getExternalCacheDir(), "uploads") + "/", GLXTool.getUploadPath());
    }

    @Test
    public void networkChangeReachesNativeSide() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Codes seen by the native side: Wi-Fi connected gives 1, nothing connected gives 0, and
        // only mobile connected gives 2.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, link(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, link(ConnectivityManager.TYPE_WIFI, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("native: notifyNetworkChanged 1");

        // Wi-Fi goes down while mobile is still down, so this broadcast must report 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, link(ConnectivityManager.TYPE_WIFI, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("native: notifyNetworkChanged 0");

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, link(ConnectivityManager.TYPE_MOBILE, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("native: notifyNetworkChanged 2");
    }

    private static NetworkInfo link(int type, boolean up) {
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void httpRequestRepliesAsEvent9() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Three fixed answers: a JSON reply with status 200, one with status 403 and a des
        // message, and one that is not JSON.
        for (String[] answer : new String[][] {{"/ok", "{\"status\":200,\"v\":1}"},
                {"/denied", "{\"status\":403,\"des\":\"denied\"}"}, {"/text", "plain"}}) {
            server.createContext(answer[0], exchange -> {
                byte[] body = answer[1].getBytes("utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.createContext("/echo", exchange -> {
            byte[] body = ("{\"status\":200,\"body\":\"" + new String(exchange.getRequestBody().readAllBytes(), "utf-8") + "\"}").getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            post(1, base + "/ok?k=v&a=b", "ok");
            // Expected reply: status 0 for JSON status 200, the tag, the query string, the whole
            // JSON body and the ukey.
            waitFor("dispatchJNIEvent 9 0 1 k=v&a=b {\"status\":200,\"v\":1} ok");
            post(2, base + "/denied?k=v", "denied");
            // A non-200 JSON status becomes the event status, and its des text takes the place of
            // the body.
            waitFor("dispatchJNIEvent 9 403 2 k=v denied denied");
            post(3, base + "/text", "text");
            // A body that is not JSON gives status 1 and parse json failed; with no query in the
            // URL the query field is empty.
            waitFor("dispatchJNIEvent 9 1 3  parse json failed text");
            post(5, base + "/echo?k=a b", "echo");
            // The echo shows the query travels as the form-encoded request body, so the space
            // arrives as a plus sign.
            waitFor("\"body\":\"k=a+b\"} echo");
        } finally {
            server.stop(0);
        }
        post(4, base + "/ok?k=v", "refused");
        // With the server stopped the connection fails and status 1 is reported.
        waitFor("dispatchJNIEvent 9 1 4 k=v");
    }

    private static void post(long tag, String url, String ukey) {
        GameLink.invoke(GLJNICommand.HTTP_REQUEST, tag, 0, url.getBytes(), "h=v".getBytes(), ukey.getBytes());
    }

    @Test
    public void speechRecognitionSetUpMakesItsFolder() {
        File root = new File(app.getFilesDir(), "speech");
        GameLink.invoke(GLJNICommand.INIT_RECOGNITION, 0, 0, root.getPath().getBytes(), null, null);
        // Idling the main looper lets the command run before the folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.isDirectory());
    }

    @Test
    public void textEncryptionRoundTripsUnderTheSameParts() {
        String block = GLXTool.translateText(1, "me", "you", "hello, 你好");
        assertEquals("hello, 你好", GLXTool.translateText(0, "me", "you", block));
        // Swapping the two names, or passing text that is not Base64, decrypts to an empty string
        // rather than throwing.
        assertEquals("", GLXTool.translateText(0, "you", "me", block));
        assertEquals("", GLXTool.translateText(0, "me", "you", "not base64!"));
    }
}
