package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the project as its hosts do, under Robolectric (Android): HostActivity, then the calls in
 * the file named by -Dcalls, one a line: Class.method, then its arguments, tab-separated (an empty
 * field is null). Run: mvn -q test -Dtest=Example -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // A device gives every package a signing certificate; Robolectric's package manager does not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[] {new Signature("0123456789abcdef")};
        Robolectric.buildActivity(HostActivity.class).setup();
        letRun(1000);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            int dot = fields[0].lastIndexOf('.');
            Method method = null;
            for (Method m : Class.forName(fields[0].substring(0, dot)).getMethods()) {
                if (m.getName().equals(fields[0].substring(dot + 1)) && m.getParameterCount() == fields.length - 1) {
                    method = m;
                }
            }
            Object[] args = new Object[fields.length - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(fields[i + 1], method.getParameterTypes()[i]);
            }
            System.out.println("call " + line.replace('\t', ' ') + " -> " + method.invoke(null, args));
            letRun(2000);
        }
    }

    private static Object convert(String field, Class<?> type) {
        if (field.isEmpty()) {
            return null;
        } else if (type == int.class) {
            return Integer.valueOf(field);
        } else if (type == long.class) {
            return Long.valueOf(field);
        } else if (type == float.class) {
            return Float.valueOf(field);
        } else if (type == boolean.class) {
            return Boolean.valueOf(field);
        } else if (type == byte[].class) {
            return field.getBytes(StandardCharsets.UTF_8);
        }
        return field;
    }

    /** Lets the main looper and the background work run, so the answers arrive. */
    private static void letRun(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
