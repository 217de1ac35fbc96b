// Replacement for SimpleCropView's CropImageView, which is not served here: an ImageView that draws
// a crop frame over the whole image. The user drags inside the frame to move it and near a corner
// to resize it; getCroppedBitmap() returns the part of the bitmap inside the frame.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Unlike SimpleCropView, which offers crop modes with fixed aspect ratios, a dimmed overlay
 * outside the frame and handles at the corners, this stub draws only a plain white frame with a
 * free aspect ratio.
 */
public class CropImageView extends ImageView {
  private static final float MIN_SIZE = 48;
  private final Paint framePaint = new Paint();
  /** The frame in view coordinates; empty until the image is laid out. */
  private final RectF frame = new RectF();
  private final RectF imageBounds = new RectF();
  private float lastX;
  private float lastY;
  private boolean resizing;

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.FIT_CENTER);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(4);
    framePaint.setColor(Color.WHITE);
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    frame.setEmpty();
    invalidate();
  }

  private boolean updateImageBounds() {
    Drawable drawable = getDrawable();
    if (drawable == null || getWidth() == 0) {
      return false;
    }
    imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    getImageMatrix().mapRect(imageBounds);
    imageBounds.offset(getPaddingLeft(), getPaddingTop());
    if (frame.isEmpty()) {
      frame.set(imageBounds);
    }
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (updateImageBounds()) {
      canvas.drawRect(frame, framePaint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!updateImageBounds()) {
      return false;
    }
    float x = event.getX();
    float y = event.getY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Only the bottom-right corner resizes here, within MIN_SIZE pixels of it, whereas
        // SimpleCropView lets the user drag any of the four corners.
        resizing = Math.hypot(x - frame.right, y - frame.bottom) < MIN_SIZE;
        if (!resizing && !frame.contains(x, y)) {
          return false;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        float dx = x - lastX;
        float dy = y - lastY;
        if (resizing) {
          frame.right = Math.max(frame.left + MIN_SIZE, Math.min(imageBounds.right, frame.right + dx));
          frame.bottom = Math.max(frame.top + MIN_SIZE, Math.min(imageBounds.bottom, frame.bottom + dy));
        } else {
          dx = Math.max(imageBounds.left - frame.left, Math.min(imageBounds.right - frame.right, dx));
          dy = Math.max(imageBounds.top - frame.top, Math.min(imageBounds.bottom - frame.bottom, dy));
          frame.offset(dx, dy);
        }
        invalidate();
        break;
    }
    lastX = x;
    lastY = y;
    return true;
  }

  public Bitmap getCroppedBitmap() {
    Drawable drawable = getDrawable();
    if (!(drawable instanceof BitmapDrawable) || !updateImageBounds()) {
      return null;
    }
    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    // Maps the frame from view coordinates back to the bitmap's pixels.
    Matrix toBitmap = new Matrix();
    toBitmap.setRectToRect(imageBounds, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
        Matrix.ScaleToFit.FILL);
    RectF crop = new RectF(frame);
    toBitmap.mapRect(crop);
    int left = Math.max(0, Math.round(crop.left));
    int top = Math.max(0, Math.round(crop.top));
    int width = Math.min(bitmap.getWidth() - left, Math.round(crop.width()));
    int height = Math.min(bitmap.getHeight() - top, Math.round(crop.height()));
    return Bitmap.createBitmap(bitmap, left, top, Math.max(1, width), Math.max(1, height));
  }
}
