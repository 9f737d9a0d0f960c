// Stand-in for the web page that hosts the applet in a browser with the Java plug-in, which is
// not rebuilt here. It hands the applet the page's <param>s from a properties file, and runs the
// page's part of the scripts that the applet asks for: it prints and keeps each one, and answers
// the cookie script by writing the page cookie into the applet's public cookie field.
// Start it with: java -cp target/classes stubs.AppletPage APPLET_CLASS page.properties [COOKIE]
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

public class AppletPage implements AppletStub, AppletContext {

    // The plug-in let applets make javascript: URLs; the JDK alone refuses the protocol.
    static {
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("only the page runs scripts");
            }
        });
    }

    public final List<String> scripts = new ArrayList<>();
    private final Properties _params;
    private final URL _document;
    private final String _cookie;
    private Applet _applet;

    public AppletPage(Properties params, URL document, String cookie) {
        _params = params;
        _document = document;
        _cookie = cookie;
    }

    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            params.load(in);
        }
        new AppletPage(params, new File(args[1]).toURI().toURL(), args.length > 2 ? args[2] : null).open(args[0]);
    }

    // Puts a new applet of the class on the page, starts it and shows the page.
    public Applet open(String appletClassName) throws Exception {
        _applet = (Applet) Class.forName(appletClassName).getDeclaredConstructor().newInstance();
        _applet.setStub(this);
        JFrame frame = new JFrame(_document.toString());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(_applet);
        // In the browser the applet is displayable before init and start.
        frame.addNotify();
        _applet.init();
        _applet.start();
        frame.pack();
        frame.setVisible(true);
        return _applet;
    }

    public void showDocument(URL url, String target) {
        String script = url.toString();
        System.out.println("Page runs: " + script);
        scripts.add(script);
        if (script.contains("document.applets[0].cookie = document.cookie")) {
            try {
                _applet.getClass().getField("cookie").set(_applet, _cookie);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    // AppletStub: the applet tag's <param>s come from the properties file.
    public String getParameter(String name) { return _params.getProperty(name); }
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return _document; }
    public URL getCodeBase() { return _document; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // The rest of the page does nothing.
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) { }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
