package com.pellerio.pddprice;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.io.File;

/** 共享库目录所需的存储权限：检测、描述与去授权。 */
final class Perms {
    private Perms() {
    }

    /** Android 11+ 看「所有文件访问」，更早的看 WRITE_EXTERNAL_STORAGE。 */
    static boolean storageGranted(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ctx.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow("android:manage_external_storage",
                    Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** 共享库目录存在（或能建出）且可写。 */
    static boolean sharedWritable() {
        File d = Dir.sharedLibDir();
        return d != null && (d.isDirectory() || d.mkdirs()) && d.canWrite();
    }

    /** 缺什么就返回说明；都齐了返回 null。 */
    static String missingDesc(Context ctx) {
        if (!storageGranted(ctx)) return "缺少存储权限（所有文件访问）";
        if (!sharedWritable()) return "共享库目录不可写";
        return null;
    }

    /** 打开授权页；旧系统直接弹运行时权限，结果回到 MainActivity 的 4471。 */
    static void openSettings(Activity act) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent it = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + act.getPackageName()));
                act.startActivity(it);
            } else {
                act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4471);
            }
        } catch (Throwable t) {
            L.e("打开权限设置失败", t);
        }
    }
}
