/*
 * Recolours a bitmap into a new ARGB_8888 bitmap, leaving the source untouched and fully
 * transparent pixels unchanged.
 */
package com.obnolin.electricitymeternfc.widget;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ChangeColor {

    /**
     * 把图片中不透明的像素改为指定颜色（"#RRGGBB"），保留透明度
     */
    public static Bitmap changeColor(Bitmap src, String color) {
        // Masking drops any alpha given in the colour text.
        int rgb = Color.parseColor(color) & 0xFFFFFF;
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) != 0) {
                // Keeps the pixel's alpha and swaps its colour: 0x80102030 with "#FF0000" becomes
                // 0x80FF0000.
                pixels[i] = (pixels[i] & 0xFF000000) | rgb;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
