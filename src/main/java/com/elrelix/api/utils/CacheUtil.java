package com.elrelix.api.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files of the web service cache: one file per URL in the app's cache folder.
 */
public class CacheUtil {

    private static final String CACHE_DIR = "ws";

    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * The file that holds the cached response of this URL, named by the URL's MD5.
     */
    public static File getCacheFile(File cacheDir, String url) {
        if (cacheDir == null || url == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The cache file of this URL, or null when nothing is cached for it.
     */
    public static File getExistedCacheByUrl(File cacheDir, String url) {
        File f = getCacheFile(cacheDir, url);
        return (f != null && f.isFile()) ? f : null;
    }

    /**
     * Writes content from offset into the file on a background thread. It is written to a
     * temporary file first, so a reader never sees half a response.
     */
    public static void storeAsync(final File file, final byte[] content, final int offset) {
        if (file == null || content == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(content, offset, content.length - offset);
                } catch (IOException e) {
                    tmp.delete();
                    return;
                }
                tmp.renameTo(file);
            }
        }).start();
    }

    /**
     * Deletes every cached response on a background thread.
     */
    public static void cleanCacheAsync(Context context) {
        final File dir = getCacheDir(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        }).start();
    }
}
