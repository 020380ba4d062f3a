/*
 * Holds static helpers that fetch an image over HTTP into a Bitmap or Drawable, and that copy a
 * list of URLs into files under a local directory. The bitmap methods read the whole response body
 * into memory, then decode it. They return null instead of throwing when something fails. The
 * DownloadFile pair streams each URL to disk at the directory path plus the URL's file part.
 * resolveInside first checks that this target stays inside the directory. The class keeps no state
 * between calls, apart from one constant.
 */
package com.DorriRio.modmanger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread {
    private static final String type = "Bitmap File";

    /**
     * Delegates to GetBitmap(String), so it gets that method's 3000 ms connect timeout and its
     * null result on failure.
     */
    public final static Drawable getDrawable(String url) {
        return new BitmapDrawable(GetBitmap(url));
    }

    /**
     * Delegates to GetBitmap(URL), so it gets that method's 5000 ms connect timeout.
     */
    public final static Drawable getDrawable(URL url) {
        return new BitmapDrawable(GetBitmap(url));
    }
    /**
     * Buffers the body of a GET request and decodes it. It returns null for a malformed address,
     * an I/O error or a non-200 response.
     */
    public final static Bitmap GetBitmap(String path) {
        URL url;


        try {

            url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            // setConnectTimeout limits only how long connecting may take. Reading the body has no
            // time limit here.
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");//设置请求方法为GET
            ByteArrayOutputStream baos = null;
            // The body is read only on 200. For any other code, baos stays null, toByteArray
            // throws NullPointerException, and the last catch turns that into a null return.
            if (conn.getResponseCode() == 200) {//当返回的响应码为200
                InputStream inStream = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // read gives at most 1024 bytes per pass and returns -1 at end of stream, which
                // ends the copy.
                while ((len = inStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);

                }
                inStream.close();
            }
            byte[] data = baos.toByteArray();//得到图片的二进制数据

            // decodeByteArray returns null when the bytes are not a decodable image, so callers
            // get null in that case too.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e2) {
            e2.printStackTrace();

        }
        return null;

    }

    /**
     * Works like the String overload, but with a 5000 ms timeout. It catches every Throwable, so
     * an OutOfMemoryError from a large image also ends in null.
     */
    public final static Bitmap GetBitmap(URL url) {
        ByteArrayOutputStream baos = null;
        try {

            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");//设置请求方法为GET
            if (conn.getResponseCode() == 200) {//当返回的响应码为200
                InputStream inStream = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = inStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);

                }
                inStream.close();
            }
            byte[] data = baos.toByteArray();//得到图片的二进制数据
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * For each URL, makes sure path is a directory and writes the stream to path plus the URL's
     * file part. Exceptions propagate, so a failure stops the loop and leaves the files already
     * written in place.
     */
    public static void DownloadFile(String[] url, String path) throws MalformedURLException, IOException {

        for (int i = 0; i < url.length; i++) {
            URL u = new URL(url[i]);
            InputStream is = u.openStream();
            if (is != null) {
                File file = new File(path);
                // A regular file at path is deleted first, so that mkdirs can create a directory
                // with that name.
                if (file.isFile()) {
                    file.delete();
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file2 = resolveInside(path, u.getFile());
                // Creates the intermediate directories for nested URL paths such as /m/sub/a.png.
                file2.getParentFile().mkdirs();
                if (!file2.exists()) {
                    file2.createNewFile();
                }
                // Opening the stream truncates any existing file, so a repeated download
                // overwrites it.
                FileOutputStream fos = new FileOutputStream(file2);
                byte[] buffer = new byte[1024 * 1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                is.close();
                fos.close();

            } else {

                is.close();
                break;
            }
        }
    }

    /**
     * Canonicalizes both paths and requires the target to start with the base followed by a
     * separator. This rejects ".." escapes: base "/sdcard/m" with name "/../etc/f" gives
     * "/sdcard/etc/f" and throws. The check on the separator also rejects a sibling such as
     * "/sdcard/mx". The File it returns is built from the uncanonicalized strings.
     */
    private static File resolveInside(String base, String name) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(base, name).getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return new File((base + "/") + name);
    }

    /**
     * Does the same as the String[] overload, with URLs that are already parsed.
     */
    public static void DownloadFile(URL[] urls, String path) throws IOException {

        for (int i = 0; i < urls.length; i++) {
            URL u = urls[i];
            InputStream is = u.openStream();
            if (is != null) {
                File file = new File(path);
                if (file.isFile()) {
                    file.delete();
                }
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file2 = resolveInside(path, u.getFile());
                file2.getParentFile().mkdirs();
                if (!file2.exists()) {
                    file2.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file2);
                byte[] buffer = new byte[1024 * 1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                is.close();
                fos.close();

            } else {

                is.close();
                break;
            }
        }
    }

}
