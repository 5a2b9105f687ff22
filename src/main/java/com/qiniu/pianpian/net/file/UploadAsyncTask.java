/*
 * Uploads one local file to a fixed URL as a multipart/form-data POST on a background thread and
 * reports each stage to an optional UploadListener. execute takes the file path as its first
 * argument. doInBackground writes a single part named img1 in chunked mode, publishes a percentage
 * after each buffer, reads the whole response as GB2312 text, and returns SUCCESS, ERROR or
 * CANCEL. The listener must be set before execute, or onUploadStart is missed. onUploadComplete
 * runs on the worker thread, while the start, progress, error and cancel callbacks run on the UI
 * thread.
 */
package com.qiniu.pianpian.net.file;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class UploadAsyncTask extends AsyncTask<String, Float, Integer> {

    private static final String TAG = "UploadAsynckTask";

    /**
     * These result codes are returned by doInBackground and switched on in onPostExecute.
     */
    private static final int SUCCESS = 0;

    private static final int ERROR = 1;

    private static final int CANCEL = 2;

    private UploadListener mUploadListener;

    private String urlStr;

    public UploadAsyncTask(String urlStr){
        this.urlStr = urlStr;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mUploadListener != null) {
            mUploadListener.onUploadStart();
        }
    }

    @Override
    protected Integer doInBackground(String ... params) {

        Log.d(TAG, urlStr);

        // Only the first argument is read, and it is taken as the path of the file to send.
        final String filePath = params[0];
        final File file = new File(filePath);
        // A random UUID makes it unlikely that the boundary appears inside the file bytes; the
        // same value must open the part and close the body.
        final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
        final String PREFIX = "--";
        final String LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data"; // 内容类型

        OutputStream os = null;
        FileInputStream fis = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);// 允许对外输出数据
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "gb2312");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
                    + BOUNDARY);

            // Chunked streaming sends the body in 100 KB chunks without a Content-Length header,
            // so the file is not buffered whole; it has to be set before connect.
            conn.setChunkedStreamingMode(1024 * 100); // 100k

            conn.setRequestProperty("Accept","text/html,application/xhtml+xml,*/*");
            conn.setRequestProperty("Accept-Language", "zh-CN");

            conn.connect();

            // 需要输出的内容
            os = conn.getOutputStream();

            DataOutputStream dos = new DataOutputStream(os);

            final StringBuffer sb = new StringBuffer();

            // The part header is the boundary line, a Content-Disposition that names field img1
            // and the file's name, and then a blank line before the raw bytes.
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
            sb.append("Content-Disposition:form-data;name=\"img1\";filename=\"")
                    .append(file.getName()).append("\"").append(
                    LINE_END);
            sb.append(LINE_END);

            // 将数据流写入到缓冲区
            dos.write(sb.toString().getBytes("GB2312"));

            fis = new FileInputStream(file);
            // The value of available() serves as the file length for the percentage.
            int contentLength = fis.available();
            os = conn.getOutputStream();

            byte[] buffer = new byte[10 * 1024]; // 10k

            int count;
            int all = 0;

            // An empty file reads -1 at once, so no progress is published for it.
            while ((count = fis.read(buffer)) > -1) {
                // Cancellation is checked once per 10 KB buffer; returning CANCEL stops writing,
                // and the finally block still closes both streams.
                if (isCancelled()) {
                    return CANCEL;
                }
                dos.write(buffer, 0, count);
                all += count;

                // Percentage of bytes sent so far: 5120 of 20480 gives 5120 / 20480.0 * 100 =
                // 25.0.
                publishProgress(all / (contentLength * 1.0F) * 100);
            }
            fis.close();
            // A CRLF ends the file part, and then the boundary wrapped in double dashes closes the
            // multipart body.
            dos.write(LINE_END.getBytes());

            // 结束标识
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            // getInputStream completes the request and yields the response body, which is read
            // here in 1 KB pieces.
            InputStream is = conn.getInputStream();
            byte[] _buffer = new byte[1024];
            int _len;
            StringBuffer response = new StringBuffer();
            while ((_len = is.read(_buffer)) > -1) {
                response.append(new String(_buffer, 0, _len, "GB2312"));
            }
            is.close();
            conn.disconnect();

            if (mUploadListener != null) {
                // Called on the background thread with the full response text, before
                // onPostExecute runs.
                mUploadListener.onUploadComplete(response.toString());
            }

            return SUCCESS;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ERROR;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        if (mUploadListener != null) {
            mUploadListener.onUploading(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mUploadListener != null) {
            switch (result) {
                // SUCCESS needs no callback here, because onUploadComplete has already delivered
                // the response.
                case SUCCESS:
                    //all done!
                    break;
                case ERROR:
                    // The listener gets a fixed user-facing message instead of the exception.
                    mUploadListener.onUploadError("上传出现异常，请稍后重试");
                    break;
                case CANCEL:
                    mUploadListener.onUploadCancelled();
                    break;
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.d(TAG, "upload canceled");
        // After cancel() AsyncTask calls this instead of onPostExecute.
        if (mUploadListener != null) {
            mUploadListener.onUploadCancelled();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public void setUploadListener(UploadListener listener) {
        this.mUploadListener = listener;
    }

    /**
     * Lifecycle callbacks for the upload; the progress value is the percentage computed in
     * doInBackground.
     */
    public static interface UploadListener {
        void onUploadStart();
        void onUploadCancelled();
        void onUploadComplete(String response);
        void onUploading(float progress);

        void onUploadError(String error);
    }
}
