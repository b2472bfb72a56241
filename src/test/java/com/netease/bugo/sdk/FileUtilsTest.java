/*
 * Checks FileUtils against the Robolectric file system. It covers the app and device writable
 * roots, version numbers parsed from file names, creating and deleting directory trees, copying an
 * asset into the cache folder, extension and MIME lookups, and images read from the snd folder.
 * BugoSDK is initialised with the test application before each test, because the expected paths
 * are that application's folders.
 */
package com.netease.bugo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.netease.bugo.sdk.core.BugoSDK;
import com.netease.bugo.sdk.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private Application app;

    @Before
    public void initSdk() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so the app root resolves to this application's files folder.
        BugoSDK.getInstance().init(app);
    }

    @Test
    public void writableRoots() throws IOException {
        // Compared with the canonical path, because the app root comes back in canonical form.
        assertEquals(app.getFilesDir().getCanonicalPath(), FileUtils.getAppWritableRootPath());
        String device = FileUtils.getDeviceWritableRootPath();
        assertTrue(device.endsWith("/netease/ddl"));
        // Asking for the device root also leaves that directory in place, as this check requires.
        assertTrue(new File(device).isDirectory());
    }

    @Test
    public void parseFileIntVersion() {
        // A name with the given prefix and suffix yields the number between them, here 12 from
        // bundle_12.zip. With null prefix and suffix, the whole name is read as the number.
        assertEquals(12, FileUtils.parseFileIntVersion("bundle_12.zip", "bundle_", ".zip"));
        assertEquals(7, FileUtils.parseFileIntVersion("7", null, null));
        // A wrong prefix, a wrong suffix or a non-numeric middle each yield 0 and raise no
        // exception.
        assertEquals(0, FileUtils.parseFileIntVersion("other_12.zip", "bundle_", ".zip"));
        assertEquals(0, FileUtils.parseFileIntVersion("bundle_12.tar", "bundle_", ".zip"));
        assertEquals(0, FileUtils.parseFileIntVersion("bundle_x.zip", "bundle_", ".zip"));
    }

    @Test
    public void createAndDeleteDirectories() throws IOException {
        File root = new File(app.getFilesDir(), "tree");
        // Creates missing parents too, since neither tree nor a exists yet.
        FileUtils.createDirectory(new File(root, "a/b").getPath());
        assertTrue(new File(root, "a/b").isDirectory());

        File plain = new File(root, "a/file");
        Files.write(plain.toPath(), new byte[] {1});
        // When a plain file sits at the path, it is replaced by a directory.
        FileUtils.createDirectory(plain.getPath());
        assertTrue(plain.isDirectory());

        Files.write(new File(root, "a/b/leaf").toPath(), new byte[] {1});
        // Deletes a non-empty tree recursively, including the leaf file two levels down.
        FileUtils.delete(root);
        assertFalse(root.exists());
    }

    @Test
    public void copyAssetFileToTempFolder() throws IOException {
        // The returned path lies directly in the cache folder, and the copy holds the asset's
        // bytes.
        File copy = new File(FileUtils.copyAssetFileToTempFolder(app, "bundle.zip"));
        assertEquals(app.getCacheDir(), copy.getParentFile());
        assertArrayEquals("bundle\n".getBytes(), Files.readAllBytes(copy.toPath()));

        try {
            // A missing asset surfaces as an IOException with this fixed message, not as a null
            // return.
            FileUtils.copyAssetFileToTempFolder(app, "missing.zip");
            fail();
        } catch (IOException e) {
            assertEquals("Unzip file failed, copy file to cache failed", e.getMessage());
        }
    }

    @Test
    public void extensionsAndMimeTypes() {
        // The extension comes back lowercased, even with a directory in the path.
        assertEquals("png", FileUtils.getExtension("a/B.PNG"));
        // An empty name, a trailing dot or no dot at all gives null.
        assertNull(FileUtils.getExtension(""));
        assertNull(FileUtils.getExtension("a."));
        assertNull(FileUtils.getExtension("a"));

        assertEquals("application/json", FileUtils.getMimeType("json"));
        // An unknown extension gives null rather than a default type.
        assertNull(FileUtils.getMimeType("unknown-extension"));
    }

    @Test
    public void imagesComeFromSndFolder() throws IOException {
        File snd = new File(app.getFilesDir(), "snd");
        snd.mkdirs();
        // A 3 by 5 PNG in snd under the files folder stands for a downloaded image.
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB), "png", new File(snd, "bg.png"));

        ImageView view = new ImageView(app);
        // A bare name is looked up in snd, and the width of 3 on the background bitmap shows this
        // very file was decoded.
        FileUtils.showBgImage(view, "bg.png", false);
        assertEquals(3, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());

        // A bare name maps to a file uri of its canonical path in snd, while a full https url is
        // parsed unchanged.
        assertEquals(Uri.fromFile(new File(snd, "bg.png").getCanonicalFile()), FileUtils.getImageUri("bg.png"));
        assertEquals(Uri.parse("https://example.com/a.png"), FileUtils.getImageUri("https://example.com/a.png"));
    }
}
