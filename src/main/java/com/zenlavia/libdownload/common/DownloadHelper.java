package com.zenlavia.libdownload.common;

import android.content.Context;

import com.tuacy.library.httpdownload.DownloadListener;
import com.zenlavia.libdownload.data.DownloadRequest;
import com.zenlavia.libmerge.utils.SignUtils;
import com.zenlavia.libnetwork.utils.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP on the shared pool and reports each step to a DownloadListener, from the
 * download's thread. A destination that already holds a file with the request's MD5 is reported as
 * downloaded without fetching it again.
 */
public class DownloadHelper {
    private static final int TIME_OUT = 10 * 1000;
    private static DownloadHelper mInstance;
    private final AtomicInteger ids = new AtomicInteger();
    private Context mContext;
    /** Bumped by unbind: downloads started under an older generation stop. */
    private volatile int generation;

    private DownloadHelper() {
    }

    public static synchronized DownloadHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadHelper();
        }
        return mInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Stops the downloads in progress (they report onStop) and forgets the context. */
    public void unbind(Context context) {
        generation++;
        mContext = null;
    }

    public void download(Context context, final DownloadRequest request, final DownloadListener listener) {
        if (mContext == null && context != null) {
            init(context);
        }
        final int id = ids.incrementAndGet();
        final int gen = generation;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String url = request.getUrl();
                String path = request.getDestPath();
                File dest = new File(path);
                try {
                    if (request.getMd5() != null && dest.isFile() && SignUtils.checkMd5(dest, request.getMd5())) {
                        listener.onStart(id, url, path, dest.length());
                        listener.onProgress(id, url, path, dest.length(), dest.length());
                        listener.onSuccess(id, url, path);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int attempt = 0; ; attempt++) {
                    try {
                        int code = fetch(id, gen, url, dest, listener);
                        if (code == HttpURLConnection.HTTP_OK) {
                            listener.onSuccess(id, url, path);
                        } else if (code < 0) {
                            listener.onStop(id, url, path);
                        } else {
                            listener.onFailure(id, url, path, code, "http status " + code);
                        }
                        return;
                    } catch (IOException e) {
                        if (attempt == 0) {
                            listener.onRetry(id, url, path);
                            continue;
                        }
                        listener.onFailure(id, url, path, 0, e.toString());
                        return;
                    }
                }
            }
        });
    }

    /** The HTTP status, or -1 when unbind stopped it; the file is in place only on 200. */
    private int fetch(int id, int gen, String url, File dest, DownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(3 * TIME_OUT);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            long total = conn.getContentLengthLong();
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File part = new File(dest.getPath() + ".part");
            listener.onStart(id, url, dest.getPath(), total);
            long written = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (gen != generation) {
                        out.close();
                        part.delete();
                        return -1;
                    }
                    out.write(buf, 0, n);
                    written += n;
                    listener.onProgress(id, url, dest.getPath(), written, total < 0 ? written : total);
                }
            }
            if (dest.exists() && !dest.delete() || !part.renameTo(dest)) {
                throw new IOException("cannot move " + part + " to " + dest);
            }
            return code;
        } finally {
            conn.disconnect();
        }
    }
}
