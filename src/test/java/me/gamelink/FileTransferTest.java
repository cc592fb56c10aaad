/*
 * Drives the file transfer commands through GameLink.invoke against a local object-store stub and
 * checks the replies the native side would receive. Each test starts with a fresh store folder and
 * a client set up by INIT_FILETRANSFER, so uploads and downloads meet under bucket/ in that
 * folder.
 */
package me.gamelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ossstub.OssServer;

public class FileTransferTest extends HostHarness {

    private HttpServer store;
    private File storeFolder;

    @Before
    public void startStore() throws Exception {
        storeFolder = Files.createTempDirectory("store").toFile();
        store = OssServer.start(0, storeFolder, "key-id");
        // Segments in the order OssClient expects: endpoint, bucket, access key id, secret; the
        // key id is the one the stub was started with.
        String setup = "http://127.0.0.1:" + store.getAddress().getPort() + "^_^bucket^_^key-id^_^secret";
        GameLink.invoke(GLJNICommand.INIT_FILETRANSFER, 0, 0, setup.getBytes(), null, null);
    }

    @After
    public void stopStore() {
        store.stop(0);
    }

    private static File write(String name, String text) throws Exception {
        File file = new File(GLXTool.getUploadPath(), name);
        Files.write(file.toPath(), text.getBytes("utf-8"));
        return file;
    }

    @Test
    public void plainFileGoesUpAndComesBack() throws Exception {
        File sent = write("note.txt", "hello store");
        GameLink.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, sent.getPath().getBytes(), null, "up-1".getBytes());
        // Expected reply: status 0, tag 0, the local path, the object key (the file's name) and
        // the id passed in.
        waitFor("dispatchJNIEvent 4 0 0 " + sent + " note.txt up-1");

        File got = new File(GLXTool.getDownloadPath(), "note.txt");
        // The second invoke argument comes back as the reply's tag, 9 here, which is how a reply
        // is matched to its request.
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 9, 0, "note.txt".getBytes(), got.getPath().getBytes(), "down-1".getBytes());
        waitFor("dispatchJNIEvent 5 0 9 " + got + " note.txt down-1");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));

        File missing = new File(GLXTool.getDownloadPath(), "missing.txt");
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 10, 0, "missing.txt".getBytes(), missing.getPath().getBytes(), "down-2".getBytes());
        // An object the store lacks gives status 1 with the same path, key and id.
        waitFor("dispatchJNIEvent 5 1 10 " + missing + " missing.txt down-2");
    }

    @Test
    public void voiceFileIsStoredEncryptedInSafeMode() throws Exception {
        GLXTool.setCurrentMode(1);
        GLXTool.setParts("part-one", "part-two");
        String name = GLXTool.generateRandomString(64);
        File sent = write(name, "voice frames to hide");
        GameLink.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, sent.getPath().getBytes(), null, "up".getBytes());
        waitFor("dispatchJNIEvent 4 0 0 " + sent);
        byte[] stored = Files.readAllBytes(new File(storeFolder, "bucket/" + name).toPath());
        // The stored bytes must hold neither the text nor the first part, so safe mode has
        // encrypted the file before upload.
        assertFalse(new String(stored, "utf-8").contains("voice frames to hide"));
        assertFalse(new String(stored, "utf-8").contains("part-one"));

        File got = new File(GLXTool.getDownloadPath(), name);
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 0, 0, name.getBytes(), got.getPath().getBytes(), "down".getBytes());
        waitFor("dispatchJNIEvent 5 0 0 " + got);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));

        // a store whose answer comes in two pieces, the first shorter than the file's header
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send the body chunked, so the two writes can reach
            // the client as separate pieces.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(stored, 0, 6);
            exchange.getResponseBody().flush();
            try {
                // The pause lets the client receive the short first piece on its own before the
                // rest arrives.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(stored, 6, stored.length - 6);
            exchange.close();
        });
        slow.start();
        String setup = "http://127.0.0.1:" + slow.getAddress().getPort() + "^_^bucket^_^key-id^_^secret";
        // Running INIT_FILETRANSFER again points later downloads at the slow server.
        GameLink.invoke(GLJNICommand.INIT_FILETRANSFER, 0, 0, setup.getBytes(), null, null);
        got.delete();
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 1, 0, name.getBytes(), got.getPath().getBytes(), "down".getBytes());
        waitFor("dispatchJNIEvent 5 0 1 " + got);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));

        // other parts than the sender's: the download is reported failed
        GLXTool.setParts("part-one", "part-three");
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 2, 0, name.getBytes(), got.getPath().getBytes(), "down".getBytes());
        // Status 1 with tag 2: the same object no longer opens once the parts differ.
        waitFor("dispatchJNIEvent 5 1 2 " + got);
        slow.stop(0);
    }

    @Test
    public void encryptedFileIsSentAndReceivedEndToEnd() throws Exception {
        File sent = write("photo.jpg", "picture bytes");
        GameLink.invoke(GLJNICommand.SEND_ENCRYPTED_FILE, 0, 0, "a0____0b".getBytes(), "photo.jpg".getBytes(), null);
        // Group 1 is the object key, the file name with a dot and an 8-character suffix; group 2
        // is the id, the text block made by the upload.
        Matcher upload = Pattern.compile("dispatchJNIEvent 4 0 0 \\S+ (photo\\.jpg\\.\\w{8}) (\\w+)")
                .matcher(waitFor("dispatchJNIEvent 4 0 0"));
        assertTrue(upload.find());
        assertFalse(new String(Files.readAllBytes(new File(storeFolder, "bucket/" + upload.group(1)).toPath())).contains("picture"));

        // The text block from the upload goes in as the first byte argument of DOWNLOAD_FILE.
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 0, 0, upload.group(2).getBytes(), "b0____0a".getBytes(), null);
        File got = new File(GLXTool.getDownloadPath(), "photo.jpg");
        // The reply names the plain file in the download folder with the suffix removed, while the
        // key keeps the suffix.
        waitFor("dispatchJNIEvent 5 0 0 " + got + " " + upload.group(1));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));

        // A block whose name starts with ../, built with the same key and IV derivation, must be
        // refused with the log line checked below.
        byte[] plain = (GLXTool.generateRandomString(64) + "../photo.jpg.12345678").getBytes("utf-8");
        byte[] block = GLXTool.encrypt(GLXTool.generateSHA512("b", "a", 32), GLXTool.generateSHA512("a", "b", 16), plain);
        GameLink.invoke(GLJNICommand.DOWNLOAD_FILE, 0, 0, (GLXTool.generateRandomString(32) + GLXTool.byte2Hex(block)).getBytes(),
                "b0____0a".getBytes(), null);
        // A single idle of the main looper is enough for the refusal to be logged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(GameLink.TAG).stream().anyMatch(l -> l.msg.equals("download key outside download folder")));
    }
}
