/*
 * Tests LCAJFileUploadThread directly, with the test class itself as the listener: each callback
 * is recorded as a string in events, and the last percentage is kept in progress. Uploads go
 * either to the UploadServer stub, which stores the files and answers in XML, or to answerOnce, a
 * raw socket that captures the exact request and sends back a fixed reply. The tests cover the
 * order of events, each error code, a keep-alive reply and a stop requested before the thread
 * starts.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.UploadServer;

/**
 * Implementing the listener interface also brings its constants into scope, such as
 * FILE_ACCESS_ERROR and VAULT_WRITE_ERROR, which the asserts use without qualification.
 */
class LCAJFileUploadThreadTest implements LCAJFileUploadProgressListenerIF {

    @TempDir
    Path dir;

    /**
     * Written on the upload thread and read after join, which makes those writes visible to the
     * test thread.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Starts at -1, so a run that never reports progress can be told apart from a run at 0.
     */
    private int progress = -1;
    private ServerSocket server;

    public void uploadStarted(int indx) { events.add("started " + indx); }

    public void uploadFinished(int indx, int retCode, String descrip) {
        events.add("finished " + indx + " " + retCode + " " + descrip);
    }

    public void uploadCancelled(int indx) { events.add("cancelled " + indx); }

    public void uploadFinishedAll(int successCount, int failedCount, int totalFiles) {
        events.add("all " + successCount + " " + failedCount + " " + totalFiles);
    }

    public void updateProgress(int percentDone) { progress = percentDone; }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) server.close();
    }

    private String serve(File folder) throws Exception {
        // Kept in the server field so that stopServer closes it.
        server = UploadServer.start(0, folder);
        return "http://localhost:" + server.getLocalPort() + "/upload";
    }

    private File file(String name, byte[] content) throws Exception {
        return Files.write(dir.resolve(name), content).toFile();
    }

    /**
     * Clears and returns the shared events list rather than a copy, so each call overwrites the
     * previous call's results. The Cookie is always sent, and UploadURL only when url is not null.
     */
    private List<String> upload(List files, String url) throws Exception {
        events.clear();
        Hashtable params = new Hashtable();
        if (url != null) params.put("UploadURL", url);
        params.put("Cookie", "JSESSIONID=abc123");
        LCAJFileUploadThread thread = new LCAJFileUploadThread(files, params, this);
        thread.start();
        thread.join(20000);
        return events;
    }

    @Test
    void uploadsEachFileToTheServer() throws Exception {
        File store = Files.createDirectory(dir.resolve("store")).toFile();
        byte[] binary = new byte[3000];
        // The cast wraps at 256, so the 3000 bytes cycle through all byte values, including zero
        // and the high bytes.
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) i;
        File a = file("a.txt", "hello".getBytes("UTF-8"));
        // The name contains non-ASCII letters and a space. Storing it under the same name shows
        // that the name survives the round trip through the upload.
        File b = file("Prüfbericht ä.bin", binary);
        Hashtable params = new Hashtable();
        params.put("UploadURL", serve(store));
        params.put("Cookie", "JSESSIONID=abc123");
        // An extra parameter besides UploadURL and Cookie; the asserts check only that both files
        // still upload.
        params.put("WorkspaceId", "ws-42");

        LCAJFileUploadThread thread = new LCAJFileUploadThread(Arrays.asList(a, b), params, this);
        thread.start();
        thread.join(20000);

        // Code 0 means success. Each file gets started and then finished, in list order, and the
        // final all event gives the success count, the failure count and the number of files.
        assertEquals(Arrays.asList("started 0",
                                   "finished 0 0 <CustomMessage>Stored a.txt (5 bytes)</CustomMessage>",
                                   "started 1",
                                   "finished 1 0 <CustomMessage>Stored Prüfbericht ä.bin (3000 bytes)</CustomMessage>",
                                   "all 2 0 2"), events);
        assertEquals(100, progress);
        assertArrayEquals("hello".getBytes("UTF-8"), Files.readAllBytes(store.toPath().resolve("a.txt")));
        assertArrayEquals(binary, Files.readAllBytes(store.toPath().resolve("Prüfbericht ä.bin")));
    }

    @Test
    void reportsEachErrorCode() throws Exception {
        File store = Files.createDirectory(dir.resolve("store")).toFile();
        File ok = file("ok.txt", "x".getBytes());
        String url = serve(store);

        // A file that does not exist, an empty file and a missing URL each end in their own error
        // code, with an empty CustomMessage.
        assertTrue(upload(Arrays.asList(new File(dir.toFile(), "missing.txt")), url).contains(
                "finished 0 " + FILE_ACCESS_ERROR + " <CustomMessage></CustomMessage>"), events::toString);
        assertTrue(upload(Arrays.asList(file("empty.txt", new byte[0])), url).contains(
                "finished 0 " + FILESIZE_ZERO + " <CustomMessage></CustomMessage>"), events::toString);
        assertTrue(upload(Arrays.asList(ok), null).contains(
                "finished 0 " + UNKNOWN_CLIENT_ERROR + " <CustomMessage></CustomMessage>"), events::toString);
        // The failed file counts as a failure in the final event: 0 succeeded, 1 failed, 1 file.
        assertEquals("all 0 1 1", events.get(events.size() - 1));

        // A folder that is a regular file: the server cannot store and answers with its code.
        server.close();
        // The folder given here is ok.txt, a regular file, so writing inside it fails and the
        // server replies with VAULT_WRITE_ERROR. The entry get(1) is the finished event that
        // follows started.
        String badUrl = serve(ok);
        assertTrue(upload(Arrays.asList(ok), badUrl).get(1).startsWith("finished 0 " + VAULT_WRITE_ERROR
                + " <CustomMessage>Cannot store ok.txt"), events::toString);
    }

    // A server for one request: it reads the request into request and answers with response. As
    // HTTP/1.1 has it, it then keeps the connection open unless the request asks to close it.
    private Thread answerOnce(String response, StringBuilder request) throws Exception {
        // Uses the server field so that stopServer closes this socket as well.
        server = new ServerSocket(0);
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                while (request.indexOf("--\r\n") < 0) request.append((char) in.read());
                s.getOutputStream().write(response.getBytes());
                // After replying, this read blocks until the client closes the connection or sends
                // more data. This is how a keep-alive server behaves, so an upload that waits for
                // the server to close would hang here.
                if (request.indexOf("\r\nConnection: close\r\n") < 0) in.read();
            } catch (Exception e) {
                // A failure is appended to request, so it shows up in the assert messages.
                request.append(e);
            }
        });
        peer.start();
        return peer;
    }

    @Test
    void answerWithoutXmlIsUnknownServerError() throws Exception {
        StringBuilder request = new StringBuilder();
        // A 500 reply whose body is not XML should give UNKNOWN_SERVER_ERROR for the file.
        Thread peer = answerOnce("HTTP/1.1 500 Oops\r\n\r\nno markup here\r\n", request);

        upload(Arrays.asList(file("ok.txt", "x".getBytes())), "http://localhost:" + server.getLocalPort() + "/upload");
        peer.join(5000);

        assertEquals("finished 0 " + UNKNOWN_SERVER_ERROR + " <CustomMessage></CustomMessage>", events.get(1));
        // Checks that the Cookie parameter was sent as a Cookie header in the request.
        assertTrue(request.toString().contains("\r\nCookie: JSESSIONID=abc123\r\n"), request.toString());
    }

    @Test
    void keepAliveServerDoesNotHangTheUpload() throws Exception {
        String body = "<Message><Status value=\"success\"/></Message>";
        // Content-Length tells the client where the body ends, so it can finish without the peer
        // closing the connection. A success status without a CustomMessage gives code 0 and an
        // empty CustomMessage.
        answerOnce("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body, new StringBuilder());

        upload(Arrays.asList(file("ok.txt", "x".getBytes())), "http://localhost:" + server.getLocalPort() + "/upload");

        // If the thread hangs on the open connection, join gives up after 20 seconds and the
        // missing "all" event makes this assert fail.
        assertEquals(Arrays.asList("started 0", "finished 0 0 <CustomMessage></CustomMessage>", "all 1 0 1"), events);
    }

    @Test
    void stopBeforeRunSendsNothing() throws Exception {
        File store = Files.createDirectory(dir.resolve("store")).toFile();
        Hashtable params = new Hashtable();
        params.put("UploadURL", serve(store));
        LCAJFileUploadThread thread = new LCAJFileUploadThread(
                Arrays.asList(file("a.txt", "a".getBytes()), file("b.txt", "b".getBytes())), params, this);
        // A stop requested before start: the run reports file 0 as cancelled, then a final event
        // with no successes and no failures out of 2 files.
        thread.stopUpload();
        thread.start();
        thread.join(20000);

        assertEquals(Arrays.asList("cancelled 0", "all 0 0 2"), events);
        // Nothing reached the server, so the folder stays empty.
        assertEquals(0, store.list().length);
    }
}
