/*
 * Utility methods for APK files and installed apps. They install and uninstall packages either
 * through the system UI or through a root shell, chosen by flags read from SPMgr. They list
 * installed non-system apps, newest first. They also read an archive's label, icon, package name,
 * versions, manifest application class and signing certificates. Every static method uses the
 * static context, so a PackageUtils must be constructed once before any of them is called.
 */
package android.support.v7.app.apk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.support.v7.app.apk.file.InstalledAppInfo;
import android.support.v7.app.ui.msg.FloatMsgHelper;

import qyma.app.kstool.utils.SPMgr;
import qyma.app.kstool.utils.StreamUtil;
import qyma.app.kstool.xml.decode.AXmlDecoder;
import qyma.app.kstool.xml.decode.AXmlResourceParser;
import qyma.app.kstool.zip.ZipEntry;
import qyma.app.kstool.zip.ZipFile;

import sun.security.pkcs.PKCS7;

public class PackageUtils implements Comparator<PackageInfo> {

    /**
     * Shared by all static methods and replaced by each constructor call; it stays null until the
     * first instance is created.
     */
    private static Context context;

    /**
     * Besides storing the context, this initialises SPMgr and FloatMsgHelper, which the install,
     * uninstall and error paths rely on.
     */
    public PackageUtils(Context mcontext) {
        context = mcontext;
        SPMgr.init(mcontext);
        FloatMsgHelper.init(mcontext);
    }

    /**
     * Returns true in the non-root path as soon as the system installer screen is launched, not
     * when installation finishes. In the root path it returns true only when the shell exits with
     * code 0.
     */
    public static boolean installApk(File file) {
        // 是否安装成功
        boolean install_succeed = false;
        // 是否用ROOT安装
        boolean IsRoot = (boolean) SPMgr.get("rootin", false);

        // 是否使用ROOT安装
        if (!IsRoot) {
            // 判断接收的Apk是否是安装包
            if (file.exists() && file.isFile() && file.length() > 0) {

                // The package-archive MIME type routes the intent to the system package installer;
                // a missing or empty file skips this and the method returns false.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.android.package-archive");

                // Needed because the context may not be an Activity, and starting an activity from
                // a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                install_succeed = true;

            }

        } else {

            // ROOT安装
            File temp = new File(context.getExternalCacheDir() + "/apk.temp");
            try {

                // The APK is moved to a fixed name in the external cache before pm runs, and every
                // exit code moves it back to its original path afterwards.
                file.renameTo(temp);


                Process process = Runtime.getRuntime().exec("su");
                OutputStream os = process.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                String chmodCommand = "chmod 777 " + shellQuote(temp.getPath());
                dos.writeBytes(chmodCommand + "\n");
                String command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install -r " + shellQuote(temp.getPath());
                // No newline follows this command; closing the stream below ends the shell's
                // input, so it runs this last line and exits, which lets waitFor return.
                dos.writeBytes(command);
                dos.flush();
                dos.close();
                os.close();
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    install_succeed = true;
                    temp.renameTo(file);
                } else if (exitCode == 1) {
                    temp.renameTo(file);
                } else {
                    temp.renameTo(file);
                }

            } catch (IOException e) {
                temp.renameTo(file);
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return install_succeed;
    }


    /**
     * Mirrors installApk: without root it only opens the system uninstall screen and reports true;
     * with root the result is pm's exit status.
     */
    public static boolean uninstallApp(String packageName) {

        boolean IsRoot = (boolean) SPMgr.get("rootun", false);
        boolean uninstalled = false;
        if (!IsRoot) {
            // Only the non-root path rejects an empty name; the root path passes it straight to
            // pm.
            if (TextUtils.isEmpty(packageName))
                return false;

            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            uninstalled = true;
        } else {

            try {
                // RUN SU ==> 取得ROOT权限
                Process process = Runtime.getRuntime().exec("su");

                OutputStream os = process.getOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                // The stored str_reservedata text sits between "pm uninstall" and the quoted
                // package name, so it must carry its own spacing; the default is a single space.
                String command = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall" + SPMgr.get("str_reservedata", " ");
                dos.writeBytes(command + shellQuote(packageName));
                dos.flush();
                dos.close();
                os.close();
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    uninstalled = true;
                } else if (exitCode == 1) {
                    uninstalled = false;
                } else {
                    uninstalled = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return uninstalled;
    }


    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so it's becomes 'it'\''s'. A null value becomes the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * 检验某包名应用是否已经安装
     *
     * @param packageName 包名
     * @return 已安装返回 true
     */
    public static boolean isAppInstalled(String packageName) {

        // Scans every installed application linearly and compares package names exactly.
        if (TextUtils.isEmpty(packageName))
            return false;
        List<ApplicationInfo> appInfos = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo appInfo : appInfos) {
            if (appInfo.packageName.equals(packageName))
                return true;
        }

        return false;
    }

    /**
     * Builds display rows for the non-system apps returned by getInstalledPack, keeping its
     * newest-first order; the pm argument is used only for labels and icons.
     */
    public static ArrayList<InstalledAppInfo> setAppList(PackageManager pm) {
        List<PackageInfo> packageAppList = new PackageUtils(context).getInstalledPack();//获取非系统应用

        ArrayList<InstalledAppInfo> appInfos = new ArrayList<>();// 创建一个InstalledAppInfo的集合对象存储apk信息
        for (int i = 0; i < packageAppList.size(); i++) {
            PackageInfo packageInfo = packageAppList.get(i);
            // FLAG_SYSTEM is a single bit, so this keeps apps where that bit is clear;
            // getInstalledPack has already applied the same filter.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                InstalledAppInfo installedAppInfo = new InstalledAppInfo();
                installedAppInfo.setName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
                installedAppInfo.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                File file = new File(packageInfo.applicationInfo.sourceDir);
                installedAppInfo.setAppfile(file);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    DecimalFormat df = new DecimalFormat("#.##");
                    // Size is taken from available() on the APK. For example, 2,621,440 bytes is
                    // 2560 KB, which is over 1000, so it shows as "2.5MB"; 512,000 bytes is 500 KB
                    // and shows as "500KB". The "#.##" pattern keeps at most two decimals.
                    if ((double) fis.available() / 1024 > 1000) {
                        installedAppInfo.setSize(df.format((double) fis.available() / 1024 / 1024) + "MB");
                    } else {
                        installedAppInfo.setSize(df.format((double) fis.available() / 1024) + "KB");
                    }
                } catch (IOException e) {
                    // 读取失败时不设置大小
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            // 忽略关闭异常
                        }
                    }
                }

                // Formats the last update time as month-day hour:minute with no year.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                installedAppInfo.setUpdateTime(sdf.format(packageInfo.lastUpdateTime));
                appInfos.add(installedAppInfo);
            }
        }
        return appInfos;// 返回Apk信息集合
    }


    /**
     * 读取安装包清单中 application 的类名
     */
    public static String getApplicationName(String path) {
        // Stays null when an IOException occurs; a float message then shows the error.
        String applicationName = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(new File(path));
            ZipEntry entry = zipFile.getEntry("AndroidManifest.xml");
            // The manifest inside an APK is binary XML, so it is decoded first and then read with
            // a pull parser, using the decoder's string table to resolve names and values.
            AXmlDecoder decoder = AXmlDecoder.decode(zipFile.getInputStream(entry));
            InputStream inputStream = new ByteArrayInputStream(decoder.getData());
            AXmlResourceParser parser = new AXmlResourceParser();
            parser.open(inputStream, decoder.mTableStrings);
            while (true) {
                int type = parser.next();
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                // Only the first application tag matters: parsing stops there whether or not a
                // name attribute is found.
                if (type == XmlPullParser.START_TAG && parser.getName().equals("application")) {
                    int attributeCount = parser.getAttributeCount();
                    for (int i = 0; i != attributeCount; ++i) {
                        // The attribute is matched by its framework resource id rather than its
                        // text name, because binary manifests identify attributes by id.
                        if (parser.getAttributeNameResource(i) == android.R.attr.name) {
                            String value = parser.getAttributeValue(i);
                            zipFile.close();
                            parser.close();
                            return value;
                        }
                    }
                    zipFile.close();
                    parser.close();
                    break;
                }
            }
            zipFile.close();
            parser.close();
            // Reached when the application tag has no name attribute or there is no application
            // tag; the default Application class name is returned.
            applicationName = "android.app.Application";
        } catch (IOException e) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
            FloatMsgHelper.setFloatMsg("E" + e.toString(), 5000);
        }
        return applicationName;
    }

    /**
     * Returns "无" on any failure. A failed package lookup leaves packageinfo null, and the
     * dereference below then throws. An app with no launcher activity makes next() throw. Both
     * land in the outer catch.
     */
    public static String getLauncherActivity(String pkgName) {
        String activityName = "无";
        try {
            PackageInfo packageinfo = null;
            try {
                packageinfo = context.getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                FloatMsgHelper.setFloatMsg("E" + e.toString(), 5000);
            }
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageinfo.packageName);
            List<ResolveInfo> resolveinfoList = context.getApplicationContext().getPackageManager().queryIntentActivities(resolveIntent, 0);
            // Takes the first matching launcher activity, in the order queryIntentActivities
            // returns them.
            ResolveInfo resolveinfo = resolveinfoList.iterator().next();
            if (resolveinfo != null) {
                activityName = resolveinfo.activityInfo.name;
            }
        } catch (Exception e) {
            // 找不到应用或启动项时返回默认值
        }
        return activityName;
    }

    /**
     * 获取指定安装包文件的签名
     *
     * @param pkgPath 安装包路径
     * @return 证书数据的 Base64 编码
     */
    public static String getSignatureHash(String pkgPath) throws Exception {
        // Uses the certificates from the first META-INF entry ending in .RSA or .DSA, compared
        // case-insensitively, and ignores any other signature blocks.
        ZipFile zipfile = new ZipFile(pkgPath);
        X509Certificate[] certs = null;
        for (Enumeration<ZipEntry> en = zipfile.getEntries(); en.hasMoreElements(); ) {
            ZipEntry ze = en.nextElement();
            String name = ze.getName().toUpperCase();
            if (name.startsWith("META-INF/")) {
                if (name.endsWith(".RSA") || name.endsWith(".DSA")) {
                    PKCS7 pkcs = new PKCS7(StreamUtil.readBytes(zipfile.getInputStream(ze)));
                    certs = pkcs.getCertificates();
                    break;
                }
            }
        }
        zipfile.close();
        if (certs == null)
            throw new Exception("META-INF/XXX.RSA (DSA) file not found.");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // write(int) stores only the low byte of the count. The output is that byte, then each
        // certificate as a 4-byte length followed by its DER bytes. For two certificates of 900
        // and 1200 bytes, that gives 1 + 4 + 900 + 4 + 1200 = 2109 bytes before encoding.
        dos.write(certs.length);
        for (int i = 0; i < certs.length; ++i) {
            byte[] certData = certs[i].getEncoded();
            System.out.printf("  --SignatureHash[%d]: %08x\n", i, Arrays.hashCode(certData));
            dos.writeInt(certData.length);
            dos.write(certData);
        }
        // Base64 DEFAULT inserts line breaks, which are stripped so the result is a single line.
        return android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.DEFAULT).
                replace("\n", "");
    }

    public static Drawable getPackIcon(String path) {
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageinfo = pm.getPackageArchiveInfo(path,
                PackageManager.GET_ACTIVITIES);
        if (packageinfo != null) {
            ApplicationInfo appinfo = packageinfo.applicationInfo;
            // Pointing publicSourceDir at the archive lets the PackageManager load the icon from
            // that file's resources, since the package is not installed.
            appinfo.publicSourceDir = path;
            icon = appinfo.loadIcon(pm);
        }
        return icon;
    }

    public static String getPackLabel(String path) {
        String label = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageinfo = pm.getPackageArchiveInfo(path, 0);
        if (packageinfo != null) {
            ApplicationInfo appinfo = packageinfo.applicationInfo;
            // Set for the same reason as in getPackIcon, so that a label defined as a resource
            // resolves from the archive.
            appinfo.publicSourceDir = path;
            label = pm.getApplicationLabel(appinfo).toString();
        }
        return label;
    }

    public static String getPackName(String path) {
        String pkgName = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageinfo = pm.getPackageArchiveInfo(path, 0);
        if (packageinfo != null) {
            pkgName = packageinfo.packageName;
        }
        return pkgName;
    }

    /**
     * Cuts at the last dot anywhere in the path, so "a/b.apk" gives "a/b". A path with no dot, or
     * an empty or null path, is returned unchanged.
     */
    public static String getPackNameNoEx(String path) {
        if (path != null && path.length() > 0) {
            int dot = path.lastIndexOf('.');
            if ((dot > -1) && (dot < (path.length()))) {
                return path.substring(0, dot);
            }
        }
        return path;
    }

    /**
     * An unparseable archive gives the text "null" here, while getPackVerC returns a real null;
     * callers must check each one differently.
     */
    public static String getPackVerN(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageinfo = pm.getPackageArchiveInfo(path, 0);
        if (packageinfo == null) {
            return "null";
        } else {
            return packageinfo.versionName;
        }
    }

    public static String getPackVerC(String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageinfo = pm.getPackageArchiveInfo(path, 0);
        if (packageinfo == null) {
            return null;
        } else {
            return String.valueOf(packageinfo.versionCode);
        }
    }

    /**
     * Instance method, because the sort uses this object as its comparator.
     */
    private List<PackageInfo> getInstalledPack() {

        List<PackageInfo> packageInfoList = new ArrayList<>();
        List<PackageInfo> packageInfosTemp = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfosTemp.size(); i++) {
            PackageInfo packageInfo = packageInfosTemp.get(i);
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
                packageInfoList.add(packageInfo);
        }
        Collections.sort(packageInfoList, this);// 按首次安装时间倒序排列
        return packageInfoList;
    }

    /**
     * Orders by firstInstallTime from newest to oldest. For times 100 and 200, compare returns 1,
     * so the package installed at 200 comes first. Equal times keep their relative order, since
     * Collections.sort is stable.
     */
    @Override
    public int compare(PackageInfo info1, PackageInfo info2) {

        if (info1.firstInstallTime == info2.firstInstallTime)
            return 0;
        if (info1.firstInstallTime < info2.firstInstallTime)
            return 1;
        else
            return -1;
    }
}
