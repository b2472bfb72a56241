/*
 * Static helpers for the SDK's file handling: resolving writable root paths, reading version
 * numbers out of file names, creating and recursively deleting directories, copying an asset into
 * the cache, mapping extensions to MIME types, and loading images stored in the snd folder under
 * the AssetsManager root. No method keeps state between calls, and failed canonical path lookups
 * come back as an empty string rather than an exception.
 */
package com.netease.bugo.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.netease.bugo.sdk.bundle.AssetsManager;
import com.netease.bugo.sdk.core.BugoSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * Creates netease/ddl under external storage when absent and returns its canonical path, or an
     * empty string if that lookup throws; the result of mkdirs is not checked.
     */
    public static String getDeviceWritableRootPath() {
        String upFileDir = Environment.getExternalStorageDirectory() + "/netease/ddl";
        File dir = new File(upFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = "";
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Canonical path of the SDK context's internal files directory, or an empty string on
     * IOException.
     */
    public static String getAppWritableRootPath() {
        String path = "";
        try {
            path = BugoSDK.getInstance().getContext().getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Strips prefix and suffix, each only when non-null, and parses the rest: "bundle_12.zip" with
     * "bundle_" and ".zip" gives 12. A missing prefix or suffix, or a non-numeric middle such as
     * "bundle_x.zip", gives 0, so 0 also means no version was found.
     */
    public static int parseFileIntVersion(String fileName, String prefix, String suffix) {
        int version = 0;
        if (prefix != null) {
            if (!fileName.startsWith(prefix)) {
                return 0;
            }
            fileName = fileName.substring(prefix.length());
        }
        if (suffix != null) {
            if (!fileName.endsWith(suffix)) {
                return 0;
            }
            fileName = fileName.substring(0, fileName.length() - suffix.length());
        }
        try {
            version = Integer.parseInt(fileName);
        } catch (NumberFormatException ignore) {
            // not a number: version stays 0
        }

        return version;
    }

    /**
     * Makes the directory when nothing exists at dirPath; a plain file there is deleted first, and
     * if that delete fails nothing is created.
     */
    public static void createDirectory(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists() || (!file.isDirectory() && file.delete())) {
            file.mkdirs();
        }
    }

    /**
     * Deletes depth-first, children before their directory; an empty directory, or one whose
     * listFiles returns null, is deleted at once, and failed deletes are ignored.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if(file.isFile()) {
            file.delete();
        } else if(file.isDirectory()) {
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length != 0) {
                for(int i = 0; i < allFiles.length; i++) {
                    delete(allFiles[i]);
                }
            } else {
                file.delete();
                return;
            }
            file.delete();
        }
    }


    /**
     * Copies the asset in 100 KB chunks to temp<current millis>.zip in the cache directory and
     * returns that path; any IOException is replaced by one with a fixed message, and both streams
     * are closed in finally.
     */
    public static String copyAssetFileToTempFolder(Context context, String name) throws IOException {
        AssetManager am = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = am.open(name);
            String tempName = context.getCacheDir() + File.separator + "temp" + System.currentTimeMillis() + ".zip";
            fos = new FileOutputStream(tempName);
            byte[] buf = new byte[1024 * 100];
            int read;
            while ((read = is.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            fos.flush();
            return tempName;
        } catch (IOException e) {
            throw new IOException("Unzip file failed, copy file to cache failed");
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }


    /**
     * Returns the text after the last dot, lower-cased with Locale.US: "a/B.PNG" gives "png",
     * while empty paths, paths ending in a dot and paths without a dot give null.
     */
    public static String getExtension(String path) {
        if(TextUtils.isEmpty(path)) {
            return null;
        }
        if(path.endsWith(".")) {
            return null;
        }
        int lastIndex = path.lastIndexOf(".");
        if (lastIndex != -1) {
            return path.substring(lastIndex + 1).toLowerCase(Locale.US);
        }
        return null;
    }


    /**
     * MimeTypeMap is tried first; js, mp4 and json have fixed fallbacks for when it has no entry,
     * and any other extension gives null.
     */
    public static String getMimeType(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(mimeType != null) {
            return mimeType;
        }

        switch (extension) {
            case "js":
                return "application/javascript";
            case "mp4":
                return "video/mp4";
            case "json":
                return "application/json";
        }

        return null;
    }


    /**
     * Decodes snd/imageKey under the AssetsManager root and sets it as the view background,
     * keeping a nine-patch only when scaleBackground is true; if decoding returns null the
     * background stays unchanged.
     */
    public static void showBgImage(ImageView imageView, String imageKey, boolean scaleBackground) {
        if(imageView == null) return;

        Log.v("webview", "showImage:" + imageKey + " thread:" + Thread.currentThread().toString());

        String rootPath = AssetsManager.getInstance().getRootPath();
        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap bitmap = BitmapFactory.decodeFile(rootPath + "/snd/" + imageKey, options);
        if (bitmap != null) {
            Drawable drawable;
            if(scaleBackground && bitmap.getNinePatchChunk() != null){
                drawable = new NinePatchDrawable(imageView.getResources(), bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
            } else {
                drawable = new BitmapDrawable(imageView.getResources(), bitmap);
            }
            imageView.setBackground(drawable);
        }
    }

    /**
     * Sources starting with http, which includes https, are parsed as URLs; anything else becomes
     * a file Uri for that name under the snd folder of the AssetsManager root.
     */
    public static Uri getImageUri(String source) {
        if(source.startsWith("http")) {
            return Uri.parse(source);
        } else {
            String filePath = AssetsManager.getInstance().getRootPath() + "/snd/" + source;
            return Uri.fromFile(new File(filePath));
        }
    }
}
