package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.stfalcon.chatkit.utils.RoundedImageView;

/**
 * Image view of the chat bubbles: draws its image with rounded corners, each set apart, and can
 * show a plain coloured bitmap as a placeholder.
 */
public class ImRoundedImageView extends RoundedImageView {

    // Corner radii in px, two per corner: top left, top right, bottom right, bottom left
    float[] cornerRadii = new float[8];
    Path clipPath = new Path();

    public ImRoundedImageView(Context context) {
        super(context);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each argument is a dimen resource id of that corner's radius, or 0 for a square corner.
     */
    public void setCorners(int topLeftDimenRes, int topRightDimenRes, int bottomRightDimenRes, int bottomLeftDimenRes) {
        int[] dimenResIds = {topLeftDimenRes, topRightDimenRes, bottomRightDimenRes, bottomLeftDimenRes};
        for (int i = 0; i < dimenResIds.length; i++) {
            float radius = dimenResIds[i] == 0 ? 0 : getResources().getDimension(dimenResIds[i]);
            cornerRadii[2 * i] = radius;
            cornerRadii[2 * i + 1] = radius;
        }
        invalidate();
    }

    /**
     * Shows a new width x height bitmap filled with the colour resource.
     */
    public void setColorFromNewBitmap(int colorRes, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(getResources().getColor(colorRes));
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
