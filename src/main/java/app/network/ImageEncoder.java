/*
 * Turns a stored logo into printer bytes. decode gives a Bitmap, resize fits it to a dot width,
 * adjust stretches its contrast, and toBytes packs it into a raster command. resize returns the
 * same bitmap when the width already matches, and adjust always makes a new one. toBytes
 * thresholds every pixel at mid grey, so contrast applied beforehand decides which pixels cross
 * that cut.
 */
package app.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the receipt logo: decoding the stored Base64 image, scaling, contrast, and
 * encoding to an ESC/POS raster image (GS v 0, one bit per pixel, black where dark).
 */
public class ImageEncoder {

    private ImageEncoder() {
    }

    /** A Base64 encoded image (PNG/JPEG, line breaks allowed), or null when it cannot be read. */
    public static Bitmap decode(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. decodeByteArray returns null for bytes that are not an image, so both
            // failures end in null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Scales the bitmap to the given width, keeping its aspect ratio. */
    public static Bitmap resize(Bitmap bitmap, int width) {
        if (bitmap.getWidth() == width) return bitmap;
        // Example: a 200x100 image scaled to width 384 has a factor of 1.92, giving 192 rows. The
        // max(1) keeps a very wide, thin image from collapsing to zero rows.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scale(Bitmap bitmap, int width) {
        return resize(bitmap, width);
    }

    /**
     * Raises (positive) or lowers (negative) the contrast around mid grey; contrast is a percent,
     * so 20 stretches every channel by 1.2 from 128.
     */
    public static Bitmap adjust(Bitmap bitmap, int contrast) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Contrast 20 gives a factor of 1.2, so a channel of 200 becomes 72 × 1.2 + 128 = 214.4,
        // rounded to 214. A contrast of -100 gives 0, turning every channel into 128. clamp keeps
        // results within 0..255.
        float factor = (100f + contrast) / 100f;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p),
                    clamp((Color.red(p) - 128) * factor + 128),
                    clamp((Color.green(p) - 128) * factor + 128),
                    clamp((Color.blue(p) - 128) * factor + 128));
        }
        // The input bitmap is not modified, and each pixel keeps its alpha.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    public static Bitmap adjustContrast(Bitmap bitmap, int contrast) {
        return adjust(bitmap, contrast);
    }

    /**
     * ESC/POS raster bit image: GS v 0 m xL xH yL yH, then the rows, eight pixels a byte, most
     * significant bit first. A pixel prints when it is opaque and darker than mid grey. A line
     * feed follows the image.
     */
    public static byte[] toBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) throw new IllegalArgumentException("Empty image");
        // Rows are padded to whole bytes. Width 380 gives 48 bytes, and the last 4 bits of each
        // row stay zero.
        int bytesPerRow = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x76);
        out.write(0x30);
        out.write(0x00);
        // Width is sent in bytes, not dots, and both sizes go out as 16-bit values, low byte
        // first. Sizes must therefore stay below 65536.
        out.write(bytesPerRow & 0xFF);
        out.write((bytesPerRow >> 8) & 0xFF);
        out.write(h & 0xFF);
        out.write((h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int bx = 0; bx < bytesPerRow; bx++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = bx * 8 + bit;
                    // Bit 7 is the leftmost pixel of each group of eight. Bits past the image
                    // width are never set, so they do not print.
                    if (x < w && isDark(pixels[y * w + x])) b |= 0x80 >> bit;
                }
                out.write(b);
            }
        }
        out.write(0x0A);
        return out.toByteArray();
    }

    public static byte[] toPrintBytes(Bitmap bitmap) {
        return toBytes(bitmap);
    }

    private static boolean isDark(int pixel) {
        // Mostly transparent pixels never print, whatever their colour.
        if (Color.alpha(pixel) < 128) return false;
        // Integer luma with weights 0.299, 0.587 and 0.114. Pure red gives 255 × 299 / 1000 = 76,
        // which is below 128, so it prints.
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return luminance < 128;
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
