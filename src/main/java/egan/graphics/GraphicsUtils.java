package egan.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.List;

/**
 * Drawing helpers shared by the applets: a font family this machine has, anti-aliasing, and a
 * status line drawn onto the applet itself.
 */
public class GraphicsUtils
{
    // Preferred families, in order; the logical font SansSerif is always there as a fallback
    static final String[] niceFonts = {"DejaVu Sans","Liberation Sans","Helvetica","Arial"};

    public static String getNiceFont(Component c)
    {
        // SansSerif is a logical family present in every Java runtime, so the lookup always has a
        // result.
        List<String> have = Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        for(String name : niceFonts) {
            if(have.contains(name)) return name;
        }
        return "SansSerif";
    }

    /**
     * Requires a Graphics2D. The offscreen image's graphics in HotPlate is one.
     */
    public static void setAA(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    // Draw the message in a box at the component's lower left corner
    public static void showStatus(String s, Graphics g, Component c)
    {
        FontMetrics fm = g.getFontMetrics(c.getFont());
        // 2 px of extra height and 3 px of padding each side. The box sits flush with the
        // component's bottom edge.
        int th = fm.getHeight()+2, tw = fm.stringWidth(s)+6, y = c.getSize().height-th;
        g.setFont(c.getFont());
        g.setColor(Color.lightGray); g.fillRect(0,y,tw,th);
        g.setColor(Color.black); g.drawString(s,3,y+1+fm.getAscent());
    }
}
