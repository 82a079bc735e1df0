/*
 * Gives every test a fresh setup before it runs: a Drive replacement serving from a new temporary
 * folder, a second temporary folder registered as device storage, and the device prepared for this
 * instance's account. The Drive replacement is stopped after each test. Subclasses write files
 * into that storage with deviceFile, which returns the document uri a picker would return, and run
 * a setting through the host with fire.
 */
package com.zenrotro.drivetask;

import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import example.Host;
import replacement.DriveServer;

/**
 * A device prepared through MainActivity, with the Drive replacement and the storage stand-in on
 * fresh folders. Each test has its own account, since the sign-in stand-in keeps its grants.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixture {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    protected DriveServer drive;
    protected File device;
    /**
     * JUnit builds a new instance for each test, so each test gets its own address from the
     * nano-time counter.
     */
    protected final String account = "user" + System.nanoTime() + "@example.com";

    @Before
    public void prepare() throws Exception {
        drive = Host.startDrive(folders.newFolder("drive").toPath());
        device = folders.newFolder("device");
        Host.registerStorage(device);
        Host.prepareDevice(account);
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /** Writes a file on the device and returns its document uri, as the picker gives it. */
    protected String deviceFile(String name, String content) throws Exception {
        Files.write(new File(device, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + name);
        return uri.toString();
    }

    protected Host.Result fire(Bundle setting) throws InterruptedException {
        return Host.fire(setting, Collections.emptyMap(), 20000);
    }
}
