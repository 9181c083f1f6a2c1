// Stand-in for the commercial ILOG JViews chart library (ilog.views.chart.IlvChart): a chart's
// type, title and data (one value per label), drawn as a plain bar or pie image.
package ilog.views.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class IlvChart
{
    public static final int CARTESIAN = 1;
    public static final int PIE = 2;

    private static final Color[] COLORS = { new Color(70, 110, 190), new Color(220, 80, 60),
        new Color(90, 170, 90), new Color(230, 170, 40), new Color(140, 90, 170), new Color(60, 170, 180) };

    private final int _type;
    private String _title = "";
    private final List<String> _labels = new ArrayList<String>();
    private final List<Double> _values = new ArrayList<Double>();
    private final FontManager _fontManager = new FontManager();

    public IlvChart(int type)
    {
        _type = type;
    }

    public int getType()
    {
        return _type;
    }

    public void setTitle(String title)
    {
        _title = title == null ? "" : title;
    }

    public String getTitle()
    {
        return _title;
    }

    public void addData(String label, double value)
    {
        _labels.add(label);
        _values.add(value);
    }

    public List<String> getLabels()
    {
        return _labels;
    }

    public List<Double> getValues()
    {
        return _values;
    }

    public FontManager getFontManager()
    {
        return _fontManager;
    }

    /**
     * Draws the chart on a white image of the given size: the title on top, then one bar (or pie
     * slice) per label with its label and value.
     */
    public BufferedImage toImage(int width, int height)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(_title, 10, 20);
        double max = 0;
        double total = 0;
        for (double v : _values)
        {
            max = Math.max(max, v);
            total += v;
        }
        int n = _values.size();
        int top = 30;
        int bottom = height - 20;
        for (int i = 0; i < n; i++)
        {
            double v = _values.get(i);
            g.setColor(COLORS[i % COLORS.length]);
            if (_type == PIE)
            {
                int size = Math.min(width - 20, bottom - top);
                int start = 0;
                for (int j = 0; j < i; j++)
                    start += (int) Math.round(360 * _values.get(j) / total);
                g.fillArc(10, top, size, size, start, (int) Math.round(360 * v / total));
                g.drawString(_labels.get(i) + " " + fmt(v), size + 20, top + 15 * (i + 1));
            }
            else
            {
                int slot = (width - 20) / n;
                int barHeight = max > 0 ? (int) ((bottom - top - 15) * v / max) : 0;
                g.fillRect(10 + i * slot + 2, bottom - barHeight, slot - 4, barHeight);
                g.setColor(Color.BLACK);
                g.drawString(fmt(v), 10 + i * slot + 2, bottom - barHeight - 3);
                g.drawString(_labels.get(i), 10 + i * slot + 2, height - 5);
            }
        }
        g.dispose();
        return image;
    }

    private static String fmt(double v)
    {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * The fonts of a chart; nothing is held, so there is nothing to free.
     */
    public static class FontManager
    {
        public void dispose()
        {
        }
    }
}
