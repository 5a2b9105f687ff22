/*
 * Drives UploadAsyncTask three times against the test server and checks what its UploadListener
 * hears. A 25 KB file of seeded random bytes is uploaded for the signed-in customer; the answer's
 * data must match the carduuid of the one card then in that customer's folder, and the bytes
 * served at the card's img1 must match the file. A path to a file that was never written must end
 * in an error event. A task cancelled right after execute must report cancelled.
 */
package com.qiniu.pianpian.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.pianpian.AppTestCase;
import com.qiniu.pianpian.net.file.UploadAsyncTask;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** One file posted as multipart with progress, and the server's answer. */
public class UploadAsyncTaskTest extends AppTestCase {

    @Test
    public void fileIsPostedWithProgressAndAnswer() throws Exception {
        String custId = signIn();
        // Seed 7 gives the same 25 * 1024 = 25600 bytes on every run, so the byte-for-byte check
        // on the served photo repeats exactly.
        byte[] photo = new byte[25 * 1024];
        new Random(7).nextBytes(photo);
        File file = File.createTempFile("front_", ".jpg");
        Files.write(file.toPath(), photo);
        final Listener heard = new Listener();
        // type=2 and custId travel in the query string; the folder checks below expect the
        // photographed card to be filed for this customer.
        UploadAsyncTask task = new UploadAsyncTask("http://127.0.0.1:" + SERVER.port()
                + "/p-api/card/create/maiCard?type=2&custId=" + custId);
        task.setUploadListener(heard);
        task.execute(file.getPath());
        // The answer and the last progress report may arrive in either order, so the wait needs
        // both a response and a progress value of exactly 100.
        waitFor(() -> heard.response != null && heard.progress.contains(100f));
        // Only start, cancel and error go into events; the answer and progress have their own
        // fields, so "start" must be first here.
        assertEquals("start", heard.events.get(0));
        assertEquals(0, new JSONObject(heard.response).getInt("code"));

        List<Integer> folder = SERVER.folder(custId);
        assertEquals(1, folder.size());
        JSONObject card = new JSONObject(SERVER.card(folder.get(0)));
        assertEquals(new JSONObject(heard.response).getString("data"), card.getString("carduuid"));
        try (InputStream in = new URL(card.getString("img1")).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        final Listener failed = new Listener();
        task = new UploadAsyncTask("http://127.0.0.1:" + SERVER.port() + "/p-api/card/create/maiCard");
        task.setUploadListener(failed);
        task.execute(new File(file.getParent(), "missing.jpg").getPath());
        // Two events means start plus one more, and that one must be the error.
        waitFor(() -> failed.events.size() == 2);
        assertTrue(failed.events.get(1).startsWith("error "));

        final Listener cancelled = new Listener();
        task = new UploadAsyncTask("http://127.0.0.1:" + SERVER.port() + "/p-api/card/create/maiCard?type=2&custId=" + custId);
        task.setUploadListener(cancelled);
        task.execute(file.getPath());
        // The cancel must succeed right after execute; the listener must then hear
        // onUploadCancelled.
        assertTrue(task.cancel(false));
        waitFor(() -> cancelled.events.contains("cancelled"));
    }

    /**
     * response is volatile because the waiting condition reads it on the test thread while the
     * callback sets it.
     */
    private static class Listener implements UploadAsyncTask.UploadListener {
        final List<String> events = new ArrayList<String>();
        final List<Float> progress = new ArrayList<Float>();
        volatile String response;

        public void onUploadStart() { events.add("start"); }
        public void onUploadCancelled() { events.add("cancelled"); }
        public void onUploadComplete(String response) { this.response = response; }
        public void onUploading(float progress) { this.progress.add(progress); }
        public void onUploadError(String error) { events.add("error " + error); }
    }
}
