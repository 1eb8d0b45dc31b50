/*
 * Glide transformation that blurs an image by averaging each pixel of a shrunken copy with its
 * neighbours.
 */
package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransform extends BitmapTransformation {
    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    // A box blur over a 1/8 size copy; the ImageView scales it back up, which blurs it further.
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Example: an 800x600 image becomes 100x75. A side shorter than 8 px still keeps 1 pixel,
        // so the arrays are never empty.
        int w = Math.max(1, toTransform.getWidth() / SCALE), h = Math.max(1, toTransform.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true);
        int[] in = new int[w * h], out = new int[w * h];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // RADIUS 2 gives a window of up to 5x5 pixels, clipped at the edges: n is 9 at a
                // corner and 25 in the interior.
                for (int yy = Math.max(0, y - RADIUS); yy <= Math.min(h - 1, y + RADIUS); yy++) {
                    for (int xx = Math.max(0, x - RADIUS); xx <= Math.min(w - 1, x + RADIUS); xx++) {
                        int c = in[yy * w + xx];
                        // The unsigned shift keeps alpha positive; the other channels are masked
                        // to 0–255.
                        a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                    }
                }
                // Each average stays within 0–255, so the shifted channels never overlap.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        // The result is w x h, not outWidth x outHeight.
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The blur takes no parameters, so the class name alone is the cache key and every
        // instance shares cached results.
        messageDigest.update(getClass().getName().getBytes(CHARSET));
    }
}
