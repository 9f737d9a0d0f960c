/*
 * Gives a Swing applet a base that runs either inside a browser page or as a desktop program. Run
 * through main, initApp marks the instance standalone, loads parameters from a properties file and
 * hosts the applet in a centered JFrame. In a browser, parameters come from the applet tag, and
 * two helpers talk to the page through javascript: URLs. Both paths call init, which builds the UI
 * through the initUI hook, and then start, which sends the minimum size to the page.
 */
package com.ds.lcajctntmgmt.lcajfileuploadapplet;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class LCAJAppletBase extends JApplet {
    /**
     * Public so the script run by getCookieFromBrowser can assign the page's document.cookie to it
     * directly.
     */
    public String cookie;
    /**
     * Set only by initApp. It makes getParameter read _props instead of the applet tag, and turns
     * both javascript helpers into no-ops.
     */
    private boolean _isStandalone = false;
    private Properties _props = new Properties();

    /**
     * Main method
     */
    public static void main(String[] args) {
        initApp(args, new LCAJAppletBase());
    }

    /**
     * A missing or unreadable property file only prints the error, so the frame still opens with
     * no file parameters. init and start run before pack, so the UI built by initUI counts toward
     * the packed size. The frame is centered from that size: a 400 px wide frame on a 1920 px
     * screen gets x = 760.
     */
    protected static void initApp(String[] args, LCAJAppletBase theApplet) {
        // Get parameters from properties file.
        theApplet._isStandalone = true;

        String propFileName = System.getProperty("DebugPropertyFile");

        if (propFileName != null) {
            Properties props = new Properties();

            try (FileInputStream in = new FileInputStream(propFileName)) {
                props.load(in);
                theApplet.setProperties(props);
            } catch (FileNotFoundException e) {
                System.err.println("DebugPropertyFile not found: "
                                           + propFileName);

                e.printStackTrace(System.err);
            } catch (IOException e) {
                e.printStackTrace(System.err);
            }
        }

        // Create the frame
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Set the frame title
        frame.setTitle(theApplet.getTitle());

        // Add the applet
        frame.getContentPane().add(theApplet, BorderLayout.CENTER);

        // Start applet
        theApplet.init();

        theApplet.start();

        // Pack the frame
        frame.pack();

        // Center the frame
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension d = tk.getScreenSize();
        frame.setLocation((d.width - frame.getSize().width) / 2,
                          (d.height - frame.getSize().height) / 2);

        // Show the frame
        frame.setVisible(true);
    }

    public boolean isStandalone() {
        return _isStandalone;
    }

    protected void setProperties(Properties props) {
        _props = props;
    }

    /**
     * Standalone lookup order is the properties file, then a JVM system property of the same name,
     * then def. In a browser the applet tag parameter is used, falling back to def.
     */
    public String getParameter(String key, String def) {
        if (_isStandalone) {
            return (_props.getProperty(key) != null)
                   ? _props.getProperty(key)
                   : System.getProperty(key, def);
        }

        return (getParameter(key) != null) ? getParameter(key) : def;
    }

    public String getTitle() {
        return "Main Frame";
    }

    // Get parameter info
    public String[][] getParameterInfo() {
        return null;
    }

    /**
     * invokeAndWait blocks until initUI has run on the Swing event thread, so the UI exists when
     * init returns; any failure there is only printed.
     */
    public void init() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                                             public void run() {
                                                 initUI();
                                             }
                                         });
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("LCAJAppletBase init done.");
    }

    protected void initUI() {
    }

    // Start applet
    public void start() {
        System.out.println("LCAJAppletBase started.");

        Dimension d = getMinimumSize();
        setMinimumSize(d.width, d.height);
    }

    // Stop applet
    public void stop() {
        System.out.println("LCAJAppletBase stopped.");
    }

    // Destruct applet
    public void destroy() {
        System.out.println("LCAJAppletBase destroyed.");
    }

    // Applet Info
    public String getAppletInfo() {
        return "LCAJAppletBase, Dassault Systems.";
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String v) {
        cookie = v;
    }

    /**
     * Runs script in the hosting page that copies document.cookie into the cookie field of the
     * first applet on the page. Errors are ignored, and the message prints even after one.
     */
    void getCookieFromBrowser() {
        if (!isStandalone()) {
            AppletContext context = this.getAppletContext();

            if (context != null) {
                try {
                    context.showDocument(new URL("javascript:" +
                                                 "{document.applets[0].cookie = " +
                                                 "document.cookie; void 0;}"),
                                         "_self");
                } catch (Exception e) {
                }

                System.out.println("getCookieFromBrowser run!");
            }
        }
    }

    /**
     * A two-int overload beside Component's own setMinimumSize. It calls the page's
     * setMinimumAppletSize only if the page defines it, and void 0 keeps the page from navigating
     * to the script's result.
     */
    void setMinimumSize(int width, int height) {
        if (!isStandalone()) {
            AppletContext context = this.getAppletContext();

            if (context != null) {
                try {
                    context.showDocument(new URL("javascript:" +
                                                 "{if(typeof setMinimumAppletSize != 'undefined') " +
                                                 "setMinimumAppletSize(" +
                                                 width + "," + height + "); " +
                                                 "void 0;}"),
                                         "_self");
                } catch (Exception e) {
                }

                System.out.println("setMinimumSize run!");
            }
        }
    }
}
