package com.evritia.schedios;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * A wrapper around Bitmap to associate index (id) and format with it. Same format and buffer
 * can be shared among elements.
 */
public class ScBitmap {
    protected Bitmap bitmap;
    protected ImageFormat format;
    /**
     * Counts the holders sharing this bitmap. Nothing in this class acts when the count reaches
     * zero; the caller decides from the value that retain and release return.
     */
    protected int refCount;
    protected int index;

    /**
     * Construct a bitmap from existing Bitmap object.
     * @param index arbitrary index
     * @param buf bitmap buffer
     * @param format image format
     */
    public ScBitmap(int index, Bitmap buf, ImageFormat format) {
        this.index = index;
        this.bitmap = buf;
        this.format = format;
        refCount = 0;
    }

    /**
     * Construct a bitmap by decoding an encoded image buffer.
     * @param index arbitrary index
     * @param buf encoded image buffer
     * @param format image format
     */
    public ScBitmap(int index, byte[] buf, ImageFormat format) {
        this.index = index;
        this.format = format;
        // decodeByteArray yields null for bytes it cannot decode, which leaves bitmap null.
        // refCount starts at the field default of 0.
        bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
    }

    /**
     * Set the index.
     * @param index index of the bitmap
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Encode into the bitmap's image format.
     * @return encoded byte array, or null on failure
     */
    public byte[] encode() {
        byte[] encoded = null;
        Bitmap.CompressFormat encFormat = null;
        // UNKNOWN matches no case, so encFormat stays null.
        switch (format) {
            case PNG: encFormat = Bitmap.CompressFormat.PNG; break;
            case JPEG: encFormat = Bitmap.CompressFormat.JPEG; break;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Quality 85 applies to JPEG only; PNG is lossless and ignores it.
            if (bitmap.compress(encFormat, 85, stream)) {
                encoded = stream.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Get bitmap width.
     * @return bitmap width
     */
    public int getWidth() {
        return bitmap.getWidth();
    }

    /**
     * Get bitmap height.
     * @return bitmap height
     */
    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Increase reference count.
     * @return new reference count
     */
    public int retain() {
        refCount++;
        return refCount;
    }

    /**
     * Decrease reference count.
     * @return new reference count
     */
    public int release() {
        // Clamped at zero, so an extra release returns 0 instead of going negative.
        if (refCount > 0) refCount--;
        return refCount;
    }

    /**
     * Get underlying Android Bitmap object.
     * @return Android Bitmap object
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Get encoded format.
     * @return format
     */
    public ImageFormat getFormat() {
        return format;
    }

    /**
     * Get the index.
     * @return index of the bitmap
     */
    public int getIndex() {
        return index;
    }

    /**
     * Supported image formats
     */
    public enum ImageFormat {
        PNG,
        JPEG,
        UNKNOWN,
    }
}
