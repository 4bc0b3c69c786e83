/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry), with only the members
 * the game calls. It works on MicroEmulator's MIDP classes: drawing goes through MIDP, and where
 * MIDP has no way (see-through colours and images, reading pixels back) it uses the AWT image
 * and graphics behind MicroEmulator's J2SE Graphics and mutable Image. MicroEmulator hides its own
 * classes from MIDlet code, so those are reached through the objects' own classes.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    /**
     * A mutable image whose every pixel is argb, alpha included, so 0xFFFFFF gives a transparent
     * image that later drawing shows through.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            // MicroEmulator backs a mutable image with an opaque AWT image; swap in one with alpha.
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, pixels);
        } catch (Exception e) {
            throw new IllegalStateException("not a MicroEmulator J2SE image: " + e);
        }
        return image;
    }

    /** Calls a public no-argument method of MicroEmulator's class behind target. */
    private static Object call(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Exception e) {
            throw new IllegalStateException("not a MicroEmulator J2SE object: " + e);
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics graphics;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        public void setARGBColor(int argbColor) {
            graphics.setColor(argbColor & 0xFFFFFF);
            ((Graphics2D) call(graphics, "getGraphics")).setColor(new Color(argbColor, true));
        }

        /**
         * The format argument is ignored here and pixels are always read as 4444 ARGB. A flip
         * combined with a rotation, which Nokia's API accepts, is drawn unchanged here.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
            int outWidth = turned ? height : width;
            int outHeight = turned ? width : height;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = pixels[offset + row * scanlength + col];
                    int alpha = transparency ? (pixel >> 12) & 15 : 15;
                    int color = alpha * 17 << 24 | ((pixel >> 8) & 15) * 17 << 16 | ((pixel >> 4) & 15) * 17 << 8 | (pixel & 15) * 17;
                    int outCol = col;
                    int outRow = row;
                    switch (manipulation) {
                        case ROTATE_90: // counter-clockwise
                            outCol = row;
                            outRow = width - 1 - col;
                            break;
                        case ROTATE_180:
                            outCol = width - 1 - col;
                            outRow = height - 1 - row;
                            break;
                        case ROTATE_270:
                            outCol = height - 1 - row;
                            outRow = col;
                            break;
                        case FLIP_HORIZONTAL:
                            outCol = width - 1 - col;
                            break;
                        case FLIP_VERTICAL:
                            outRow = height - 1 - row;
                            break;
                    }
                    argb[outRow * outWidth + outCol] = color;
                }
            }
            graphics.drawImage(Image.createRGBImage(argb, outWidth, outHeight, true), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            BufferedImage image = (BufferedImage) call(call(graphics, "getImage"), "getImage");
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int argb = image.getRGB(x + col, y + row);
                    pixels[offset + row * scanlength + col] = (short) ((argb >>> 28) << 12 | ((argb >> 20) & 15) << 8 | ((argb >> 12) & 15) << 4 | ((argb >> 4) & 15));
                }
            }
        }
    }
}
