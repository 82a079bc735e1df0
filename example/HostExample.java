/*
 * A single JUnit test reads a properties file named by the "setting" system property and uses Host
 * to go through one setting from start to end. It starts Drive and storage under the "drive" and
 * "device" folders, which default to folders under target/example, and prepares the device for
 * "account". It then opens the screen class named by "screen" with the "field." values, and fires
 * the returned bundle with the "var." values. The bundle, blurb, relevant variables, replace keys,
 * timeout and the fired result are printed along the way.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import replacement.DriveServer;

/**
 * The start: does the host's part for the one setting in the file named by -Dsetting (see the
 * README): edits it on its screen, then fires it, printing what the app returns each time. Run
 * through JUnit only because Robolectric, the Android host, runs there.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Properties setting = new Properties();
        try (Reader reader = new FileReader(System.getProperty("setting"))) {
            setting.load(reader);
        }
        // The server starts before anything else, because the property it sets must exist before
        // the app's Drive client is used.
        DriveServer drive = Host.startDrive(Paths.get(setting.getProperty("drive", "target/example/drive")));
        Host.registerStorage(new File(setting.getProperty("device", "target/example/device")));
        Host.prepareDevice(setting.getProperty("account"));

        // "var.%dir=/x" becomes the host variable "%dir" with value "/x".
        Map<String, String> variables = prefixed(setting, "var.");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>)
                Class.forName("com.zenrotro.drivetask.ui." + setting.getProperty("screen"));
        // The stored bundle is null, so the screen opens as for a new setting.
        Intent edited = Host.editSetting(screen, null, variables, prefixed(setting, "field."));
        // Null means the screen did not return RESULT_OK; the latest toast is printed along with
        // it.
        if (edited == null) {
            System.out.println("The screen refused: " + ShadowToast.getTextOfLatestToast());
            // The server is stopped on both ways out.
            drive.stop();
            return;
        }
        Bundle bundle = edited.getBundleExtra(Host.EXTRA_BUNDLE);
        System.out.println("Setting bundle: " + describe(bundle));
        System.out.println("Blurb: " + edited.getStringExtra(Host.EXTRA_BLURB));
        String[] relevant = edited.getStringArrayExtra(Host.RELEVANT_VARIABLES);
        System.out.println("Relevant variables: " + (relevant == null ? "none"
                : Arrays.toString(relevant).replace("\n", " | ")));
        System.out.println("Replace keys: " + bundle.getString(Host.REPLACE_KEYS));
        // A screen that requested no timeout gives 0, and then fire does not wait for a started
        // service.
        int timeout = edited.getIntExtra(Host.TIMEOUT, 0);
        System.out.println("Timeout: " + timeout + " ms");

        Host.Result result = Host.fire(bundle, variables, timeout);
        // -1 and 2 are labelled as the Result class describes them; any other code is printed
        // bare.
        System.out.println("Result code: " + result.code + (result.code == -1 ? " (ok)" : result.code == 2 ? " (failed)" : ""));
        System.out.println("Variables: " + describe(result.variables));
        drive.stop();
    }

    /**
     * Keys are stripped of the prefix and kept in a TreeMap, so they come out in name order, and
     * fire replaces variables in that order.
     */
    private static Map<String, String> prefixed(Properties properties, String prefix) {
        Map<String, String> values = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix))
                values.put(name.substring(prefix.length()), properties.getProperty(name));
        }
        return values;
    }

    /**
     * Sorting the keys through a TreeMap gives the same output on every run; a null bundle prints
     * as "none".
     */
    private static String describe(Bundle bundle) {
        if (bundle == null)
            return "none";
        Map<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet())
            values.put(key, bundle.get(key));
        return values.toString();
    }
}
