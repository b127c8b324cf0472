package com.elrelix.api.ws;

import android.text.TextUtils;

import com.elrelix.api.utils.CacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

    static private Map<String, String>  mETags   = new HashMap<String, String>();
    static private Map<String, Long> mExpires = new HashMap<String, Long>();

    private File mCacheDir;

    public CacheManager(File cachedDir) {
        mCacheDir = cachedDir;
    }

    private File accessFile(String url) {
        return (CacheUtil.getExistedCacheByUrl(mCacheDir, url));
    }

    /**
     * Get the ETags of the given url
     *
     * @param url provided url
     * @return etags of the url (null if not found)
     */
    private String getETagsForUrl(String url) {
        if (mETags == null || mETags.isEmpty()) return null;
        return mETags.get(url);
    }

    /**
     * Get the expiration of the given url
     *
     * @param url provided url
     * @return expiration of the url in millis (0 if not found)
     */
    private Long getExpiration(String url) {
        if (mExpires == null || mExpires.isEmpty() || !mExpires.containsKey(url)) return 0L;
        return mExpires.get(url);
    }

    /**
     * Save the ETags of the given url
     * @param url provided url
     * @param eTags provided ETags
     */
    private void saveETagsForUrl(String url, String eTags) {
        mETags.put(url, eTags);
    }

    /**
     * Set / Save the expiration of the given url
     * @param url url provided
     * @param maxAge provided max age in millis
     */
    private void setExpiration(String url, long maxAge) {
        if (maxAge != 0) {
            mExpires.put(url, maxAge);
        }
    }

    /**
     * Access to Cache data
     * @param url {@link String} url of resource
     * @param checkExpiration {@link Boolean} checkExpiration specify if we need to check the Cache-Control or not
     * @return
     */
    public InputStream accessCacheData(String url, boolean checkExpiration) {
        File f = accessFile(url);
        Long expiration = getExpiration(url);

        if (f != null) {
            Long age = System.currentTimeMillis() - f.lastModified();
            if (!checkExpiration || ((age) <= expiration)) {
                try {
                    return new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Set E-Tag header on Connection
     * @param connection an {@link HttpURLConnection}
     */
    public void addETagHeader(HttpURLConnection connection) {
        String url = connection.getURL().toString();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(getETagsForUrl(url))) {
            connection.setRequestProperty("If-None-Match", getETagsForUrl(url));
        }
    }

    /**
     * Store the content in cache
     * @param content
     * @param url
     */
    public void cacheData(byte[] content, String url) {
        if (content != null) {
            File f = CacheUtil.getCacheFile(mCacheDir, url);
            if (f != null) {
                f.setLastModified(System.currentTimeMillis());
            }
            CacheUtil.storeAsync(f, content, 0);
        }
    }

    /**
     * Find the max-age in the cache-control values
     * @param headers
     * @return
     */
    public int findMaxAge(Map<String, List<String>> headers) {
        if (headers == null || !headers.keySet().contains("Cache-Control")) {
            return -1;
        }

        String[] cacheControls;
        String[] keyValue;
        for (String cc : headers.get("Cache-Control")) {
            cacheControls = cc.split(", ");

            for (String c : cacheControls) {
                keyValue = c.split("=");
                if (keyValue.length == 2
                        && keyValue[0].trim().equalsIgnoreCase("max-age")) {
                    return Integer.valueOf(keyValue[1].trim());
                }
            }
        }

        return -1;
    }

    /**
     * Save the ETag header of the connection for the given url
     * @param connection
     */
    public void saveETagHeader(HttpURLConnection connection) {
        String url = connection.getURL().toString();
        String eTag = connection.getHeaderField("Etag");

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(eTag)) {
            if (!eTag.equalsIgnoreCase(getETagsForUrl(url))) {
                File f = accessFile(url);
                if (f != null && f.exists()) {
                    f.delete();
                }
            }
            saveETagsForUrl(url, eTag);
        }
    }

    /**
     * Set and save the expiration from the connection cache-control header
     * @param connection
     */
    public void setExpiration(HttpURLConnection connection) {
        String url = connection.getURL().toString();
        int maxAge = findMaxAge(connection.getHeaderFields());
        if (!TextUtils.isEmpty(url) && maxAge > -1) {
            setExpiration(url, maxAge * 1000L);
        }
    }

}
