package com.velvedex.wave.abstractmap;

import com.velvedex.ncw.i18n.NCWTranslator;

import java.awt.Color;

/**
 * A map colour: one of the named colours (in English or, with a translator, in the user's
 * language) or a "#rrggbb" value. Anything else is the default colour, white.
 */
public class VisualColor
{
    /** Translates the colour names ("colors" bundle); null for English. */
    public static NCWTranslator translator = null;

    private static final String[] NAMES =
        { "white", "red", "blue", "black", "pink", "orange", "yellow", "green", "magenta", "cyan",
          "lightGray", "darkGray" };
    /**
     * Must stay parallel to NAMES: index i of each array belongs together.
     */
    private static final Color[] COLORS =
        { Color.white, Color.red, Color.blue, Color.black, Color.pink, Color.orange, Color.yellow,
          Color.green, Color.magenta, Color.cyan, Color.lightGray, Color.darkGray };

    private final Color _color;
    private final String _name;

    private VisualColor(Color color, String name)
    {
        _color = color;
        _name = name;
    }

    public static VisualColor parseColorString(String s)
    {
        if (s != null)
        {
            String text = s.trim();
            for (int i = 0; i < NAMES.length; i++)
            {
                // Names are matched ignoring case and surrounding space, against both the English
                // name and its translation. The first match in table order wins.
                if (NAMES[i].equalsIgnoreCase(text) || text.equalsIgnoreCase(translate(NAMES[i])))
                {
                    return new VisualColor(COLORS[i], NAMES[i]);
                }
            }
            if (text.matches("#[0-9a-fA-F]{6}"))
            {
                // Exactly six hex digits: "#ff8000" gives red 255, green 128 and blue 0. The
                // colour has no name, so colorString gives it back as "#FF8000".
                return new VisualColor(new Color(Integer.parseInt(text.substring(1), 16)), null);
            }
        }
        // Null, empty or unknown text gives white.
        return new VisualColor(COLORS[0], NAMES[0]);
    }

    private static String translate(String name)
    {
        return translator == null ? name : translator.str(name, name);
    }

    /**
     * The colour's name (translated) for a named colour, else its "#RRGGBB" value.
     */
    public String colorString()
    {
        return _name != null ? translate(_name) : getHexColorString(_color);
    }

    public static String getHexColorString(Color c)
    {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }
}
