/*
 * Wraps one ARGB image of the given size, created once in the constructor; currentImage returns
 * that same instance each time, so drawing on it changes this canvas.
 */
package quararix.chart.export;

import java.awt.image.BufferedImage;

/**
 * 服务端画布：脚本在上面绘制的图片
 */
public class CanvasContext {

    private final BufferedImage image;

    public CanvasContext(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage currentImage() {
        return image;
    }
}
