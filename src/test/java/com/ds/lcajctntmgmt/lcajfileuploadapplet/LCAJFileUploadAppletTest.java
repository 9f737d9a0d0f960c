/*
 * Tests the applet from start to end: a standalone start that reads parameters from a properties
 * file named by DebugPropertyFile, a real upload of two files to the UploadServer stub over
 * loopback, and a start inside the AppletPage stub. Each test keeps its applet and server in
 * fields, so close can undo the shared state afterwards.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AppletPage;
import stubs.UploadServer;

class LCAJFileUploadAppletTest {

    @TempDir
    Path dir;

    private LCAJFileUploadApplet applet;
    private ServerSocket server;

    @AfterEach
    void close() throws Exception {
        // System properties belong to the whole JVM, so they are cleared here to keep later tests
        // from seeing them.
        System.clearProperty("DebugPropertyFile");
        System.clearProperty("OnlyInJvm");
        System.clearProperty("Empty");
        if (server != null) server.close();
        // Both initApp and AppletPage.open put the applet in a window, and disposing that window
        // frees it.
        if (applet != null) SwingUtilities.getWindowAncestor(applet).dispose();
    }

    // What main does, with DebugPropertyFile naming a file of the given lines.
    private LCAJFileUploadApplet startStandalone(String properties) throws Exception {
        // writeString returns the path it wrote, and that path's text becomes the property value.
        // The given lines are in the properties format, separated by \n.
        System.setProperty("DebugPropertyFile", Files.writeString(dir.resolve("upload.properties"), properties).toString());
        applet = new LCAJFileUploadApplet();
        LCAJAppletBase.initApp(new String[0], applet);
        return applet;
    }

    @Test
    void standaloneTakesParametersFromTheFileThenTheJvm() throws Exception {
        System.setProperty("OnlyInJvm", "jvm");
        System.setProperty("Empty", "jvm");
        // Empty is set to "" in the file and to "jvm" in the JVM, so it checks that an empty file
        // value still takes priority over the JVM.
        startStandalone("UploadURL=http://localhost:1/up\nEmpty=\nCookie=JSESSIONID=abc\n");

        assertEquals("http://localhost:1/up", applet.getParameter("UploadURL", "def"));
        assertEquals("", applet.getParameter("Empty", "def"));
        assertEquals("jvm", applet.getParameter("OnlyInJvm", "def"));
        assertEquals("def", applet.getParameter("Nowhere", "def"));
        assertEquals("JSESSIONID=abc", applet.getCookie());
    }

    @Test
    void uploadButtonUploadsTheAddedFiles() throws Exception {
        File store = Files.createDirectory(dir.resolve("store")).toFile();
        server = UploadServer.start(0, store);
        // Port 0 lets the server pick a free port, and the URL is then built from the port it
        // actually got.
        startStandalone("UploadURL=http://localhost:" + server.getLocalPort() + "/upload\nCookie=JSESSIONID=abc\n");
        File a = Files.writeString(dir.resolve("a.txt"), "first").toFile();
        File b = Files.writeString(dir.resolve("b.txt"), "second file").toFile();

        // doClick runs the listener at once on this thread, so upload has already set
        // _uploadThread by the time invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> {
            applet.addFiles(new File[] {a, b});
            applet._uploadButton.doClick();
        });
        // The join is capped at 20 seconds, so a hung upload makes the asserts fail instead of
        // blocking the test.
        applet._uploadThread.join(20000);
        // The callbacks post their updates with invokeLater, and these can still be queued after
        // the thread ends. This empty task runs after them in queue order, so all of them have
        // been applied before the asserts.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals("Uploaded", applet._table.getValueAt(0, 1));
        assertEquals("Uploaded", applet._table.getValueAt(1, 1));
        assertEquals(100, applet._progressBar.getValue());
        assertEquals("2 uploaded, 0 failed, 2 files", applet._totalsLabel.getText());
        assertTrue(applet._uploadButton.isEnabled());
        // Checks that the second file arrived with the same bytes under the same name in the
        // server's folder.
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(store.toPath().resolve("b.txt")));
    }

    @Test
    void inAPageTheParametersAndCookieComeFromThePage() throws Exception {
        Properties params = new Properties();
        params.setProperty("UploadURL", "http://localhost:1/up");
        AppletPage page = new AppletPage(params, dir.toUri().toURL(), "JSESSIONID=page");
        applet = (LCAJFileUploadApplet) page.open(LCAJFileUploadApplet.class.getName());

        assertEquals("http://localhost:1/up", applet.getParameter("UploadURL", "def"));
        // The page gives no Cookie parameter, so the default comes back.
        assertEquals("def", applet.getParameter("Cookie", "def"));
        Dimension min = applet.getMinimumSize();
        // Every script the applet sends through showDocument is recorded in page.scripts. One of
        // them has to call setMinimumAppletSize with the applet's own minimum width and height. On
        // failure, the message lists all the scripts.
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("setMinimumAppletSize(" + min.width + "," + min.height + ")")),
                   page.scripts::toString);
        assertEquals("JSESSIONID=page", applet.getCookie());
    }
}
