package me.gamelink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import example.HostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/** Starts HostActivity as the host does and reads what reaches the native side and JavaScript. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostHarness {

    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Application app;
    protected ActivityController<HostActivity> host;
    private PrintStream stdout;

    @Before
    public void startHost() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(output, true));
        // GameLink is set up once per process; each test starts it anew in its own Application.
        for (String name : new String[] {"mInstance", "instanceInited"}) {
            Field field = GameLink.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mInstance") ? null : Boolean.FALSE);
        }
        GLXTool.setCurrentMode(0);
        app = RuntimeEnvironment.getApplication();
        // A device gives every package a signing certificate; Robolectric's package manager does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        host = Robolectric.buildActivity(HostActivity.class).setup();
    }

    @After
    public void stopHost() {
        System.setOut(stdout);
        stdout.print(output);
    }

    /** Runs the main looper until the output holds text. */
    protected String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (output.toString().contains(text)) {
                return output.toString();
            }
            Thread.sleep(20);
        }
        fail("no \"" + text + "\" in:\n" + output);
        return null;
    }
}
