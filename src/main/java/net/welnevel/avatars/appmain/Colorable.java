/*
 * Base for avatar parts whose base and accent colors can be set, inherited from a parent or left
 * at defaults. A color of 0 means unset: the color getters use their own value, then the parent's,
 * then the display default. A point is kept only while its color is set. Static helpers recolor
 * and resize bitmaps, and subclasses supply the bitmap and the update step.
 */
package net.welnevel.avatars.appmain;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

abstract class Colorable{
    /**
     * Colors reported when neither this part nor any parent has set one.
     */
    public static final int mDefaultDisplayAccentColor = 0xFF2B85BD;
    public static final int mDefaultDisplayBaseColor = 0xFF69C0F5;
    public static final Point mDefaultDisplayAccentPoint = new Point(50,310);
    public static final Point mDefaultDisplayBasePoint = new Point(50,220);
    private Point mAccentPoint;
    private Point mBasePoint;
    protected int mAccentColor = 0;
    protected int mBaseColor = 0;
    private Colorable mParent = null;
    /**
     * Marker color that containsAccentColor looks for in the bitmap. It is public, so subclasses
     * can change it.
     */
    public int mDefaultAccentColor = Color.GREEN;
    public int mDefaultBaseColor = Color.RED;
    
    /**
     * A part with a parent and no color returns the parent's point. A part with its own color and
     * point returns its point. A part with neither, and no parent, gets the default point. Any
     * other case returns null, such as a color set with no point recorded.
     */
    public Point getAccentPoint(){
        if(mParent != null && mAccentColor == 0)
            return mParent.getAccentPoint();
        if(mAccentPoint != null && mAccentColor != 0)
            return mAccentPoint;
        if(mAccentPoint == null && mAccentColor == 0)
            return mDefaultDisplayAccentPoint;
        return null;
    }

    /**
     * Ignored while the accent color is unset, so a point is only stored alongside a color.
     */
    public void setAccentPoint(Point accentPoint){
        if (mAccentColor != 0)
            mAccentPoint = accentPoint;
    }

    public Point getBasePoint(){
        if(mParent != null && mBaseColor == 0)
            return mParent.getBasePoint();
        if(mBasePoint != null && mBaseColor != 0)
            return mBasePoint;
        if(mBasePoint == null && mBaseColor == 0)
            return mDefaultDisplayBasePoint;
        return null;
    }

    public void setBasePoint(Point basePoint){
        if(mBaseColor != 0)
            mBasePoint = basePoint;
    }

    public int getAccentColor(){
        if (mAccentColor != 0)
            return mAccentColor;
        if (mParent != null)
            return mParent.getAccentColor();
        return mDefaultDisplayAccentColor;
    }

    /**
     * Setting the parent's current color clears this part's own color and point, so it keeps
     * following the parent afterwards. Example: parent accent 0xFF112233, child set to 0xFF112233
     * → mAccentColor 0, and getAccentColor returns whatever the parent later holds. Passing 0 also
     * leaves the color unset.
     */
    public void setAccentColor(int accentColor){
        if (mParent != null && accentColor == mParent.getAccentColor())
            clearAccentColor();
        else
            mAccentColor = accentColor;
    }

    public void clearAccentColor(){
        mAccentColor = 0;
        mAccentPoint = null;
    }
    
    public void clearBaseColor(){
        mBaseColor = 0;
        mBasePoint = null;
    }

    public int getBaseColor(){
        if (mBaseColor != 0)
            return mBaseColor;
        if (mParent != null)
            return mParent.getBaseColor();
        return mDefaultDisplayBaseColor;
    }

    /**
     * Same rule as setAccentColor, with the clearing done inline.
     */
    public void setBaseColor(int baseColor){
        if (mParent != null && baseColor == mParent.getBaseColor()){
            mBaseColor = 0;
            mBasePoint = null;
        } else {
            mBaseColor = baseColor;
        }
    }
    
    public void setParent(Colorable parent){
        mParent = parent;
    }
    
    public Colorable getParent(){
        return mParent;
    }
    
    public boolean hasParent(){
        return (mParent != null);
    }

    public static Bitmap replaceColor(Bitmap src,int fromColor,int toColor, int fromColor2,int toColor2){
        return replaceColor(src, fromColor, toColor, fromColor2, toColor2, false);
    }
    /**
     * Pixels exactly equal to fromColor or fromColor2 get the matching target color. Transparent,
     * opaque-white and transparent-white pixels are left as they are. With mono set, only exact
     * matches change.
     */
    public static Bitmap replaceColor(Bitmap src,int fromColor,int toColor, int fromColor2,int toColor2, boolean mono){
        if(src == null) {
            return null;
        }
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        // get pixels
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        int fuzzyness = 170;
        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] == 0 || pixels[i] == 0xFFFFFFFF || pixels[i] == 0x00FFFFFF) continue;
            if(pixels[i] == fromColor){
                pixels[i] = toColor;
            } else if(pixels[i] == fromColor2){
                pixels[i] = toColor2;
            }else if(!mono){
                float[] hsvtarget = new float[3];
                Color.colorToHSV(pixels[i], hsvtarget);
                // A pixel is close when each of its red, green and blue channels is within 170 of
                // fromColor's. Example: fromColor 0xFF00FF00 and pixel 0xFF20C020 differ by 32 per
                // channel, so the pixel is recolored. fromColor is tested before fromColor2, so a
                // pixel close to both takes toColor.
                if((Color.red(pixels[i]) - fuzzyness <= Color.red(fromColor)) && (Color.red(fromColor) <= Color.red(pixels[i]) + fuzzyness)
                && (Color.green(pixels[i]) - fuzzyness <= Color.green(fromColor)) && (Color.green(fromColor) <= Color.green(pixels[i]) + fuzzyness)
                && (Color.blue(pixels[i]) - fuzzyness <= Color.blue(fromColor)) && (Color.blue(fromColor) <= Color.blue(pixels[i]) + fuzzyness)) {
                    float[] hsvto = new float[3];
                    Color.colorToHSV(toColor, hsvto);
                    // The target's hue and saturation are used, with the darker of the two
                    // brightness values, which keeps shading. HSVToColor returns a fully opaque
                    // color.
                    hsvto[2] = Math.min(hsvtarget[2],hsvto[2]);
                    pixels[i] = Color.HSVToColor(hsvto);
                } else if((Color.red(pixels[i]) - fuzzyness <= Color.red(fromColor2)) && (Color.red(fromColor2) <= Color.red(pixels[i]) + fuzzyness)
                && (Color.green(pixels[i]) - fuzzyness <= Color.green(fromColor2)) && (Color.green(fromColor2) <= Color.green(pixels[i]) + fuzzyness)
                && (Color.blue(pixels[i]) - fuzzyness <= Color.blue(fromColor2)) && (Color.blue(fromColor2) <= Color.blue(pixels[i]) + fuzzyness)) {
                    float[] hsvto = new float[3];
                    Color.colorToHSV(toColor2, hsvto);
                    hsvto[2] = Math.min(hsvtarget[2],hsvto[2]);
                    pixels[i] = Color.HSVToColor(hsvto);
                }
            }
            
            
        }

        // create result bitmap output
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }
    
    /**
     * Scales to fit inside maxWidth by maxHeight and keeps the aspect ratio. Smaller images are
     * enlarged as well. Example: 400×200 into 100×100 gives ratioBitmap 2 and ratioMax 1, so the
     * height becomes 100/2 = 50, giving 100×50. A bound of zero or less returns the image
     * unscaled.
     */
    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if(image == null) return null;
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;
    
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        } else {
            return image;
        }
    }

    /**
     * Scans every pixel of the subclass bitmap for an exact match with mDefaultAccentColor and
     * returns at the first one found.
     */
    public boolean containsAccentColor(){
        Bitmap s = getBitmap();
        int w = s.getWidth();
        int h = s.getHeight();
        int[] pixels = new int[w*h];
        s.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < (w*h); i++){
            if (pixels[i] == mDefaultAccentColor){
                return true;
            }
        }
        return false;
    }

    public abstract Bitmap getBitmap();
    public abstract void update();
}
