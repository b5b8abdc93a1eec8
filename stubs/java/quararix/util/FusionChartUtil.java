package quararix.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.log4j.Logger;

/**
 * Stand-in for the BI server's image utilities: text drawn with Java2D (400 x 300 when no size is given), SVG
 * rasterized with Batik.
 */
public class FusionChartUtil {

    private static final Logger LOG = Logger.getLogger(FusionChartUtil.class);

    public static BufferedImage drawStringToImage(String text, int width, int height) {
        width = width > 0 ? width : 400;
        height = height > 0 ? height : 300;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        FontMetrics fm = g.getFontMetrics();
        String s = text == null ? "" : text;
        g.drawString(s, Math.max(0, (width - fm.stringWidth(s)) / 2), (height + fm.getAscent()) / 2);
        g.dispose();
        return img;
    }

    public static BufferedImage svgToImage(String svg) {
        final BufferedImage[] result = new BufferedImage[1];
        ImageTranscoder transcoder = new ImageTranscoder() {
            @Override
            public BufferedImage createImage(int w, int h) {
                return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            }

            @Override
            public void writeImage(BufferedImage img, TranscoderOutput output) {
                result[0] = img;
            }
        };
        try {
            transcoder.transcode(new TranscoderInput(new StringReader(svg)), null);
            return result[0];
        } catch (Exception e) {
            LOG.error("svg to image failed", e);
            return null;
        }
    }
}
