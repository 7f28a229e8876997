/*
 * Shows a bitmap as a transformable sketch item. Its local bounds are the image's pixel size, and
 * the inherited transform places it. SVG export embeds the encoded bytes as a base64 data URI
 * under that transform.
 */
package com.evritia.skedio.sketch;

import android.graphics.Matrix;
import android.util.Base64;

import com.evritia.schedios.ScBitmap;
import com.evritia.skedio.util.Point2D;
import com.evritia.skedio.util.SvgUtil;

import java.util.Formatter;
import java.util.Locale;

public class ImageElement extends Slab {

    /**
     * The copy constructor gives the copy this same bitmap object.
     */
    private ScBitmap image;

    public ImageElement(int id) {
        super(id);
    }

    public ImageElement(int id, ScBitmap theImage) {
        this(id);
        image = theImage;
    }

    public ImageElement(ImageElement original) {
        super(original);
        image = original.image;
    }


    @Override
    public SketchItem copy() {
        return cloneImage();
    }

    /**
     * The image starts at 45% scale. measureBounds() must run first so the pre-translate uses the new
     * image size: a 200x100 image is shifted by (-100,-50), centering it on the origin.
     */
    public void setImage(ScBitmap theImage) {

        image = theImage;
        scale = 0.45f;
        // preScale applies the shrink in image space, before the existing transform.
        transform.preScale(0.45f, 0.45f);

        measureBounds();
        transform.preTranslate(-localBounds.centerX(), -localBounds.centerY());
        updateVertices();
        rebuildPath();
    }

    public ImageElement cloneImage() {
        return new ImageElement(this);
    }

    @Override
    public String toSvgPath(float dx, float dy) {
        // A bitmap that cannot be encoded gives null instead of SVG text.
        byte[] encoded = image.encode();
        if ( encoded == null ) {
            return null;
        }
        String encodeBase64 = Base64.encodeToString(encoded, Base64.DEFAULT);
        StringBuilder builder = new StringBuilder(1024 + encodeBase64.length());
        Formatter formatter = new Formatter(builder, Locale.US);
        Point2D position = vertices.get(0).getPosition();
        Matrix transformed = new Matrix(transform);
        // The x and y attributes place the image at position plus offset. preTranslate cancels
        // that before transform applies, and postTranslate adds the offset back afterwards, so the
        // SVG matches the on-screen transform shifted by (dx, dy).
        transformed.preTranslate(-(dx+position.x), -(dy+position.y));
        transformed.postTranslate(dx, dy);
        // Any format other than PNG is labelled jpg.
        formatter.format("<image x=\"%.3f\" y=\"%.3f\" width=\"%d\" height=\"%d\" transform=\"%s\" xlink:href=\"data:image/%s;base64,",
                position.x + dx, position.y + dy, image.getWidth(), image.getHeight(),
                SvgUtil.toMatrixString(transformed), image.getFormat()== ScBitmap.ImageFormat.PNG ? "png": "jpg");
        builder.append(encodeBase64 + "\" ");
        writeOpacity(builder);
        builder.append("/>");
        formatter.close();
        return builder.toString();
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    public ScBitmap getImage() {
        return image;
    }

    @Override
    protected void measureBounds() {
        // Without an image the bounds are an empty rectangle at the origin.
        if ( image != null ) {
            int height = image.getHeight();
            int width = image.getWidth();
            localBounds.set(0, 0, width, height);
        } else {
            localBounds.set(0, 0, 0, 0);
        }
    }


    @Override
    protected void initVertices() {
        // Only the first vertex is hidden.
        vertices.get(0).setHidden(true);
    }

    @Override
    public String toString() {
        return describe("Image");
    }

}
