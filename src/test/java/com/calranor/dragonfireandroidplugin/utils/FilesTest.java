/*
 * Tests FileManager saving, loading and deleting, crash handling, file sharing and certificate
 * installation, each on a freshly started game activity. Building DFMainActivity installs the
 * crash handler as the default uncaught exception handler, so the @After hook destroys it to keep
 * one test's handler from reaching the next. Failures are reported to Unity under
 * "OnExceptionCaught" as a method prefix, a "|" and the text, and the tests check that record.
 * FileManager.Load returns null on failure, while _addCertificate also throws.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
    /** A self-signed certificate made for this test. */
    private static final String CERTIFICATE = "MIICCjCCAXOgAwIBAgIUOg3K6Axjw7Mqc5BIi9tDdNn2SzIwDQYJKoZIhvcNAQELBQAwFzEVMBMGA1UEAwwMdGVzdC5leGFtcGxlMB4XDTI2MTIxNzAxMzkzN1oXDTM2MTIxNDAxMzkzN1owFzEVMBMGA1UEAwwMdGVzdC5leGFtcGxlMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCoJFf/boszERycUWSRizMsuj43GESLweRnRHSnh6RKuuSeSKVf0fwhblEe5EzkzgfAC+HrsW6JVAgc84asTO59JdlLXKvkpB9itFnZQN+Aecn/jo1VMs6L9KZM+zhN32YxTgHHB9ecsT4q1MH7SlJs9KPBgK7QjajxOgjYD7pg9wIDAQABo1MwUTAdBgNVHQ4EFgQUxbDGn59gkjee8zyB7k86HauslAEwHwYDVR0jBBgwFoAUxbDGn59gkjee8zyB7k86HauslAEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQAp8Afq1k5uHc4A8gavIBpBF6UMslEbA+WGcbrI/4hwwqzQrLnWsUOHewNdE4S07arqlDyoE5LjHEAfJq6INxy+8dt4iIMNltH/vMbXU4JpYgExFvENE25zD1s5UQ7AsdZAbMU6QROzrAhi3T6gcOgqGkPh7PrJyrnG2i7W3scTRA==";

    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        game = UnityMessages.startGame();
    }

    @After
    public void removeTheCrashHandler()
    {
        // Runs after each test because the crash handler is set process-wide and would otherwise
        // survive into later tests.
        CrashHandler.DestroyCrashHandler();
    }

    @Test
    public void filesAreLoadedAndDeleted()
    {
        // "\r\n" comes back as "\n" after a user info header, so SaveFile rewrites lines rather
        // than storing the text raw; the null third argument is accepted.
        assertTrue(FileManager.SaveFile("first line\r\nsecond line", "notes.txt", null));
        String notes = FileManager.Load("notes.txt");
        assertTrue(notes, notes.startsWith("!!---------------- User Info ----------------!!\n"));
        assertTrue(notes, notes.contains("first line\nsecond line\n"));

        assertTrue(FileManager.DeleteFile("notes.txt"));
        // A second delete of the same name returns false because the file is already gone.
        assertFalse(FileManager.DeleteFile("notes.txt"));
        assertNull(FileManager.Load("notes.txt"));
        // Loading a missing file returns null instead of throwing and reports "FM_Load|Error While
        // Loading File." to Unity.
        assertTrue(UnityMessages.sent("OnExceptionCaught").get(0).startsWith("FM_Load|Error While Loading File."));
    }

    @Test
    public void externalStorageGetsTheMessageInItsOwnFolder() throws Exception
    {
        FileManager.WriteToExternalStorage("old", "out.txt");
        // Only "saved" remains after two writes to the same name, so the file in the "DF" folder
        // on external storage is overwritten, not appended.
        FileManager.WriteToExternalStorage("saved", "out.txt");
        File written = new File(Environment.getExternalStorageDirectory(), "DF/out.txt");
        assertEquals("saved", new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void aCrashIsWrittenToldToUnityAndHandedOn()
    {
        // The handler installed during setup is removed first, so that the handler built next
        // takes this test's recorder as the one it hands crashes on to.
        CrashHandler.DestroyCrashHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        // Building the activity installs the crash handler over the recorder set just above.
        Robolectric.buildActivity(DFMainActivity.class).setup();

        RuntimeException crash = new RuntimeException("dragon overflow");
        // After handing the error on, the crash handler calls System.exit(1); ExitTrap turns that
        // into an Exit so the test run survives.
        try (ExitTrap trap = new ExitTrap())
        {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        catch (ExitTrap.Exit exit)
        {
            assertEquals(1, exit.status);
        }
        // Exactly the thrown exception reached the earlier handler, once.
        assertEquals(List.of(crash), handedOn);
        assertEquals(List.of("[CrashHandler] uncaughtException:dragon overflow"), UnityMessages.sent("CrashlyticsNativeLogs"));
        // The trace is written to a file named "CrashLog" that FileManager.Load can read back.
        assertTrue(FileManager.Load("CrashLog").contains("java.lang.RuntimeException: dragon overflow"));
    }

    @Test
    public void aFileIsSharedThroughTheFileProvider() throws Exception
    {
        File picture = new File(game.getFilesDir(), "screenshot.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // Only the chooser wrap, the text, the type and the stream are asserted; the "My dragon"
        // argument is not checked.
        NativeAndroid._ShareFileWithIntent(picture.getPath(), "Share with", "My dragon", "Look!", "image/png");

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("Look!", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI maps getFilesDir to the "files" path of the package's ".fileprovider"
        // authority, so the provider's path setup must cover that directory.
        assertEquals("content://com.calranor.dragonfireandroidplugin.fileprovider/files/screenshot.png", uri.toString());
    }

    @Test
    public void aCertificateBecomesTheOneTrustedAndBadBytesThrow()
    {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try
        {
            // A valid certificate must replace the process-wide default SSL socket factory.
            NativeAndroid._addCertificate(Base64.getDecoder().decode(CERTIFICATE));
            assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());

            SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
            // Three bytes are not a certificate: the call throws, keeps the factory set before,
            // and reports to Unity under "NA_addCertificate|".
            assertThrows(RuntimeException.class, () -> NativeAndroid._addCertificate(new byte[]{1, 2, 3}));
            assertSame(trusted, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertTrue(UnityMessages.sent("OnExceptionCaught").get(0).startsWith("NA_addCertificate|"));
        }
        finally
        {
            // The default factory is process-wide, so it is restored for later tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }
    }
}
