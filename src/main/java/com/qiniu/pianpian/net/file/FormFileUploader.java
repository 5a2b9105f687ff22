/*
 * Builds the multipart body by hand and streams it over HttpURLConnection. Text fields go first,
 * then each file part with its bytes copied in 10 KB reads, then the closing boundary. Progress
 * counts file bytes only, so headers and fields add nothing to it. The URL passes through
 * MyApplication.rewriteUrl first. The whole response body goes to onUploadComplete when the status
 * is below 400, and to onUploadError otherwise.
 */
package com.qiniu.pianpian.net.file;

import com.qiniu.pianpian.app.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Posts form fields and files as one multipart/form-data request. Blocks: call it on a worker
 * thread. The listener hears the start, the progress (percent of the file bytes sent), then either
 * the response text or an error.
 */
public class FormFileUploader {

    private static final String LINE_END = "\r\n";
    private static final String CHARSET = "UTF-8";

    /** The callbacks of {@link UploadAsyncTask.UploadListener}; nothing added. */
    public interface UploadListener extends UploadAsyncTask.UploadListener {
    }

    public static void post(String url, Map<String, String> params, FormFile file, UploadListener listener) {
        post(url, params, new FormFile[]{file}, listener);
    }

    public static void post(String url, Map<String, String> params, FormFile[] files, UploadListener listener) {
        // Fires before the connection opens, so the listener hears a start even when opening
        // fails.
        listener.onUploadStart();
        // A random UUID serves as the boundary, which is unlikely to appear inside any field value
        // or file's bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MyApplication.rewriteUrl(url)).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked streaming with 100 KB chunks stops HttpURLConnection from buffering the
            // whole body to compute Content-Length, so a large file is never held in memory.
            conn.setChunkedStreamingMode(100 * 1024);

            // The total is summed before anything is written. A file that does not exist reports
            // length 0.
            long total = 0;
            for (FormFile f : files) {
                total += f.getFile().length();
            }
            long sent = 0;
            OutputStream out = conn.getOutputStream();
            StringBuilder sb = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    sb.append("--").append(boundary).append(LINE_END)
                            .append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"")
                            .append(LINE_END).append(LINE_END)
                            .append(e.getValue()).append(LINE_END);
                }
            }
            out.write(sb.toString().getBytes(CHARSET));
            byte[] buffer = new byte[10 * 1024];
            for (FormFile f : files) {
                String head = "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + f.getParameterName()
                        + "\"; filename=\"" + f.getFilename() + "\"" + LINE_END
                        + "Content-Type: " + f.getContentType() + LINE_END + LINE_END;
                out.write(head.getBytes(CHARSET));
                InputStream in = new FileInputStream(f.getFile());
                try {
                    int count;
                    while ((count = in.read(buffer)) > -1) {
                        out.write(buffer, 0, count);
                        sent += count;
                        // Percent of all file bytes so far: after 5,000 of 20,000 bytes this
                        // reports 25.0.
                        listener.onUploading(sent * 100F / total);
                    }
                } finally {
                    in.close();
                }
                out.write(LINE_END.getBytes(CHARSET));
            }
            out.write(("--" + boundary + "--" + LINE_END).getBytes(CHARSET));
            out.flush();
            // With no file bytes the read loop reported nothing, so a single 100 is sent to let
            // the listener's progress finish.
            if (total == 0) {
                listener.onUploading(100F);
            }

            int status = conn.getResponseCode();
            // For a status of 400 or above getInputStream would throw, so the error stream is used
            // instead. That stream can be null, which gives empty text.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = in == null ? "" : readAll(in);
            if (status < 400) {
                listener.onUploadComplete(text);
            } else {
                listener.onUploadError("上传失败(" + status + ")" + text);
            }
        } catch (IOException e) {
            // Any IOException, whether from connecting, writing, reading a file or reading the
            // response, ends in one onUploadError. The connection is still disconnected in
            // finally.
            listener.onUploadError("上传出现异常，请稍后重试: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads to the end and decodes as UTF-8 whatever charset the server names. It closes the
     * stream even when a read fails.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > -1) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
