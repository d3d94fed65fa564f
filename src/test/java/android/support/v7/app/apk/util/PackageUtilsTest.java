package android.support.v7.app.apk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.apk.file.InstalledAppInfo;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * signed.apk: com.example.demo, versionCode 7, versionName 1.2.3, label "Demo App",
 * application com.example.demo.DemoApplication, launcher .MainActivity, signed by "CN=Test Signer, O=Example".
 * unsigned.apk: com.example.plain, no application class.
 * utf8.apk: a manifest whose string pool is UTF-8, application com.example.utf.应用App.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String signed;
    private String unsigned;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new PackageUtils(app);
        signed = getClass().getResource("/signed.apk").getPath();
        unsigned = getClass().getResource("/unsigned.apk").getPath();
    }

    private PackageInfo install(String name, long firstInstall, int flags, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.firstInstallTime = firstInstall;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void installApkStartsInstallerForAFile() throws Exception {
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertTrue(PackageUtils.installApk(apk));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + apk.getPath(), intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        assertFalse(PackageUtils.installApk(new File(tmp.getRoot(), "missing.apk")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void installApkAsRootRunsPmAndPutsTheFileBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rootin", true).commit();
        File apk = tmp.newFile("root's app.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertTrue(PackageUtils.installApk(apk));
        assertTrue(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        File empty = tmp.newFile("empty.apk");
        assertFalse(PackageUtils.installApk(empty));
        assertTrue(empty.exists());
    }

    @Test
    public void uninstallApp() {
        assertTrue(PackageUtils.uninstallApp("com.example.demo"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.example.demo", intent.getDataString());
        assertFalse(PackageUtils.uninstallApp(""));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("rootun", true).putString("str_reservedata", " -k ").commit();
        assertTrue(PackageUtils.uninstallApp("com.example.demo"));
    }

    @Test
    public void isAppInstalled() {
        install("com.example.demo", 1, 0, signed);
        assertTrue(PackageUtils.isAppInstalled("com.example.demo"));
        assertFalse(PackageUtils.isAppInstalled("com.example.other"));
        assertFalse(PackageUtils.isAppInstalled(""));
    }

    @Test
    public void setAppListGivesUserAppsLatestFirst() throws Exception {
        // the test's own app, installed first, is a user app too
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = unsigned;
        install("com.example.old", 1000, 0, tmp.newFile("old.apk").getPath());
        // Robolectric answers getPackageArchiveInfo for an installed app's file with its PackageInfo
        PackageInfo demo = install("com.example.demo", 2000, 0, signed);
        demo.versionName = "1.2.3";
        demo.versionCode = 7;
        demo.lastUpdateTime = new GregorianCalendar(2026, 2, 5, 14, 30).getTimeInMillis();
        install("com.example.system", 3000, ApplicationInfo.FLAG_SYSTEM, tmp.newFile("system.apk").getPath());

        ArrayList<InstalledAppInfo> apps = PackageUtils.setAppList(app.getPackageManager());
        assertEquals(3, apps.size());
        assertEquals(new File(signed), apps.get(0).getAppfile());
        assertEquals("com.example.demo", apps.get(0).getLabel());
        assertEquals("com.example.old", apps.get(1).getLabel());
        assertEquals(app.getPackageName(), apps.get(2).getLabel());
        assertNotNull(apps.get(0).getIcon());
        assertEquals("2.62KB", apps.get(0).getSize());
        assertEquals("03-05 14:30", apps.get(0).getUpdateTime());
        assertEquals("com.example.demo", apps.get(0).getName());
        assertEquals("1.2.3", apps.get(0).getVersionN());
        assertEquals("7", apps.get(0).getVersionC());
        // apps installed at the same time sort as equals
        assertEquals(0, new PackageUtils(app).compare(demo, demo));
    }

    @Test
    public void getLauncherActivity() {
        install("com.example.demo", 1, 0, signed);
        ComponentName main = new ComponentName("com.example.demo", "com.example.demo.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        assertEquals("com.example.demo.MainActivity", PackageUtils.getLauncherActivity("com.example.demo"));

        assertEquals("无", PackageUtils.getLauncherActivity("com.example.unknown"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.example.unknown"));
    }

    @Test
    public void readsAnApkFile() throws Exception {
        assertEquals("com.example.demo", PackageUtils.getPackName(signed));
        assertEquals("Demo App", PackageUtils.getPackLabel(signed));
        assertEquals("1.2.3", PackageUtils.getPackVerN(signed));
        assertEquals("7", PackageUtils.getPackVerC(signed));
        assertNotNull(PackageUtils.getPackIcon(signed));
        assertEquals("dir/app", PackageUtils.getPackNameNoEx("dir/app.apk"));

        File notApk = tmp.newFile("not.apk");
        Files.write(notApk.toPath(), "text".getBytes());
        assertNull(PackageUtils.getPackName(notApk.getPath()));
        assertNull(PackageUtils.getPackLabel(notApk.getPath()));
        assertNull(PackageUtils.getPackIcon(notApk.getPath()));
        assertEquals("null", PackageUtils.getPackVerN(notApk.getPath()));
        assertNull(PackageUtils.getPackVerC(notApk.getPath()));
    }

    @Test
    public void getSignatureHashHoldsTheSigningCertificate() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Base64.decode(PackageUtils.getSignatureHash(signed), Base64.DEFAULT)));
        assertEquals(1, in.read());
        byte[] der = new byte[in.readInt()];
        in.readFully(der);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        assertEquals("CN=Test Signer, O=Example", cert.getSubjectX500Principal().getName(X500Principal.RFC1779));
        assertEquals(-1, in.read());

        try {
            PackageUtils.getSignatureHash(unsigned);
            fail();
        } catch (Exception e) {
            assertEquals("META-INF/XXX.RSA (DSA) file not found.", e.getMessage());
        }
    }

    @Test
    public void getApplicationNameReadsTheCompiledManifest() throws Exception {
        assertEquals("com.example.demo.DemoApplication", PackageUtils.getApplicationName(signed));
        assertEquals("android.app.Application", PackageUtils.getApplicationName(unsigned));
        assertEquals("com.example.utf.应用App",
                PackageUtils.getApplicationName(getClass().getResource("/utf8.apk").getPath()));

        File notZip = tmp.newFile("broken.apk");
        Files.write(notZip.toPath(), "text".getBytes());
        assertNull(PackageUtils.getApplicationName(notZip.getPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ejava.util.zip.ZipException"));
    }
}
