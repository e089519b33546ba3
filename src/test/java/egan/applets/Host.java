package egan.applets;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

/** Joins an applet to a frame and a stub as the applet host does, and runs its init(). */
final class Host
{
    static final int W = 700, H = 960;

    static <A extends Applet> A open(A applet)
    {
        return open(applet,H);
    }

    static <A extends Applet> A open(A applet, int h)
    {
        Frame frame = new Frame();
        // With no layout manager, setBounds alone fixes the applet's size.
        frame.setLayout(null);
        // One proxy is both the stub and the context; the applet only asks for the context
        applet.setStub((AppletStub) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class},
                (proxy, method, args) -> method.getName().equals("getAppletContext") ? proxy : null));
        applet.setVisible(false);
        frame.add(applet);
        // Makes the components displayable, so createImage in setup returns an image instead of
        // null.
        frame.addNotify();
        // Sized before init, which measures getSize to choose the font.
        applet.setBounds(0, 0, W, h);
        applet.init();
        return applet;
    }

    static Graphics screen()
    {
        return new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB).getGraphics();
    }

    /** Selects item i of a panel's Choice and sends the event a user's pick sends. */
    static void pick(Choice c, int i)
    {
        // Choice.select fires no listener, so the event is sent by hand.
        c.select(i);
        c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getSelectedItem(),
                ItemEvent.SELECTED));
    }
}
