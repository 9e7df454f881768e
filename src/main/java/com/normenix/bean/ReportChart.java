/*
 * The setters only store values; createImage reads them all at once and draws into the image field
 * that ImageMaker holds, so every setter must be called before createImage. Both setData forms
 * fill the same data[label][series] grid and record through oneSeries whether bars are coloured by
 * label or by series, which must match what setLegend was given. The plot area is whatever remains
 * once the caption, the value labels at the left, the label row with the footnote below, and the
 * legend at the right have their room.
 */
package com.normenix.bean;

import com.normenix.util.ImageMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A bar chart of a report's counts: one group of bars for each label, one bar in a group
 * for each series, with a caption above, the legend of the series at the right and a
 * footnote below.
 */
public class ReportChart extends ImageMaker {

    /**
     * Eight colours; a bar or legend index past the last wraps round through the modulo, so the
     * ninth entry reuses the first colour.
     */
    private static final Color[] COLORS = {
        new Color(0x4E79A7), new Color(0xF28E2B), new Color(0xE15759), new Color(0x76B7B2),
        new Color(0x59A14F), new Color(0xEDC948), new Color(0xB07AA1), new Color(0xFF9DA7)
    };

    private String caption;
    private String footnote;
    private String[] legend;
    private String[] labels;
    /** data[label][series] */
    private int[][] data;
    /**
     * Set only by setData; true makes each label's bar take the colour of legend entry i, false
     * makes bar j of every group take that of legend entry j.
     */
    private boolean oneSeries;
    private int totalWidth;
    private int totalHeight;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFootnote(String footnote) {
        this.footnote = footnote;
    }

    /** The names of the series; with one series, the display names of the labels. */
    public void setLegend(String[] legend) {
        this.legend = legend;
    }

    /** One series: a count for each label. */
    public void setData(int[] values, String[] labels) {
        // Each value becomes a one-element row, so data[i][0] is the count for label i and the
        // drawing code needs no special case.
        data = new int[values.length][];
        for (int i = 0; i < values.length; i++) {
            data[i] = new int[] {values[i]};
        }
        this.labels = labels;
        oneSeries = true;
    }

    /** Several series: for each label, a count for each series. */
    public void setData(int[][] values, String[] labels) {
        data = values;
        this.labels = labels;
        oneSeries = false;
    }

    public void setTotalWidth(int width) {
        totalWidth = width;
    }

    public void setTotalHeight(int height) {
        totalHeight = height;
    }

    public void createImage() {
        // A width or height that is zero or negative falls back to 640 by 400.
        int width = totalWidth > 0 ? totalWidth : 640;
        int height = totalHeight > 0 ? totalHeight : 400;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            FontMetrics fm = g.getFontMetrics();
            int line = fm.getHeight();
            g.setColor(Color.BLACK);
            if (caption != null) {
                g.drawString(caption, (width - fm.stringWidth(caption)) / 2, line);
            }
            if (footnote != null) {
                g.drawString(footnote, 10, height - line / 2);
            }
            int groups = data == null ? 0 : data.length;
            // The series count is taken from the first row; the bar loop still reads each row's
            // own length.
            int series = groups == 0 ? 0 : data[0].length;
            // Starting at 1 keeps the division in the bar height from ever being by zero; with no
            // data or only zeros, 1 is printed as the top value.
            int max = 1;
            for (int i = 0; i < groups; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    max = Math.max(max, data[i][j]);
                }
            }
            int legendWidth = legendWidth(fm);
            // The left margin is the printed width of the top value plus 15 pixels, so that value
            // fits left of the axis.
            int left = fm.stringWidth(String.valueOf(max)) + 15;
            int top = 2 * line;
            // Three lines are left below the axis: one for the labels and the rest for the
            // footnote.
            int bottom = height - 3 * line;
            int right = width - legendWidth - 10;
            g.drawLine(left, top, left, bottom);
            g.drawLine(left, bottom, right, bottom);
            g.drawString(String.valueOf(max), 5, top + fm.getAscent() / 2);
            g.drawString("0", 5, bottom);
            g.setStroke(new BasicStroke(1f));
            int groupWidth = groups == 0 ? 0 : (right - left) / groups;
            // For example, with left 40 and right 600 and four groups, each group is 140 pixels
            // wide; with three series each bar gets (140 - 6) / 3 = 44, leaving 3 pixels at each
            // side of the group.
            int barWidth = series == 0 ? 0 : Math.max(1, (groupWidth - 6) / series);
            for (int i = 0; i < groups; i++) {
                int x = left + i * groupWidth + 3;
                for (int j = 0; j < data[i].length; j++) {
                    // The product is taken as long so that a large count times the plot height
                    // cannot overflow; a count of 21 with max 42 and a plot 300 pixels high gives
                    // a bar 150 high.
                    int h = (int) ((long) data[i][j] * (bottom - top) / max);
                    g.setColor(COLORS[(oneSeries ? i : j) % COLORS.length]);
                    // One pixel less than the bar width keeps a gap between neighbouring bars.
                    g.fillRect(x + j * barWidth, bottom - h, barWidth - 1, h);
                }
                // Labels are optional and may be fewer than the groups; a missing one leaves its
                // group unlabelled.
                if (labels != null && i < labels.length && labels[i] != null) {
                    g.setColor(Color.BLACK);
                    String text = labels[i];
                    g.drawString(text, x + (groupWidth - fm.stringWidth(text)) / 2, bottom + line);
                }
            }
            drawLegend(g, fm, width - legendWidth, top, line);
        } finally {
            g.dispose();
        }
    }

    private int legendWidth(FontMetrics fm) {
        int w = 0;
        for (int i = 0; legend != null && i < legend.length; i++) {
            w = Math.max(w, fm.stringWidth(String.valueOf(legend[i])));
        }
        // Widest entry plus 25: 15 for the swatch and its gap, 10 as margin. No legend gives 0, so
        // the plot reaches to 10 pixels from the edge.
        return legend == null ? 0 : w + 25;
    }

    private void drawLegend(Graphics2D g, FontMetrics fm, int x, int y, int line) {
        for (int i = 0; legend != null && i < legend.length; i++) {
            g.setColor(COLORS[i % COLORS.length]);
            g.fillRect(x, y + i * line, 10, 10);
            g.setColor(Color.BLACK);
            // The text starts 15 pixels right of the 10-pixel swatch, with its baseline at the
            // swatch's bottom; entries are one text line apart.
            g.drawString(String.valueOf(legend[i]), x + 15, y + i * line + 10);
        }
    }
}
