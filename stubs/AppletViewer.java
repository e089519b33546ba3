// Stand-in for the browser's applet host, which no longer runs on Java 17. It is not part of the
// project: a Frame that gives the applet an AppletStub and an AppletContext, then runs the applet's
// lifecycle. showStatus prints to standard output; the other members do nothing or return null.
// Run against the built classes, for example:
//   java -cp target/classes stubs/AppletViewer.java egan.applets.LightMill 800 1100

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext {
    final Applet applet;

    AppletViewer(Applet applet, int width, int height) {
        super(applet.getClass().getSimpleName());
        this.applet = applet;
        setLayout(null);
        applet.setStub(this);
        // Hidden until init() returns: a paint before then would reach unset fields
        applet.setVisible(false);
        add(applet);
        addNotify();
        Insets in = getInsets();
        setSize(width + in.left + in.right, height + in.top + in.bottom);
        applet.setBounds(in.left, in.top, width, height);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                dispose();
            }
        });
        applet.init();
        applet.setVisible(true);
        setVisible(true);
        applet.start();
    }

    public static void main(String[] args) throws Exception {
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        new AppletViewer(applet, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    /**
     * Every name gives null in this stub, unlike a browser host, which returns the value of the
     * applet's param tag.
     */
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    public void showDocument(URL url) { }
    public void showDocument(URL url, String target) { }
    public void showStatus(String status) { System.out.println(status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
