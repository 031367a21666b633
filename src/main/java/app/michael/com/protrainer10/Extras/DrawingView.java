/*
 * Keeps finished signature strokes in a white off-screen bitmap and the stroke still being drawn
 * in a Path; every onDraw paints the bitmap, then the path. onSizeChanged makes the bitmap match
 * the view, desenhaLinha and apagaAssinatura paint the guide onto it, and each touch stroke is
 * copied into it on ACTION_UP. Touches are refused until a bitmap exists, whether it was created
 * from the view size or given through setmBitmap.
 */
package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: what the finger draws is painted onto a bitmap (white background, guide line
 * near the bottom), which getmBitmap hands back to be saved.
 */
public class DrawingView extends View {

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    private Paint mPaintLinha = new Paint();
    /**
     * Last touch point, where the next smoothed segment starts.
     */
    private float mX, mY;

    public DrawingView(Context context) {
        super(context);
        float densidade = getResources().getDisplayMetrics().density;

        //traço da assinatura
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3 * densidade);

        //linha guia
        mPaintLinha.setColor(Color.GRAY);
        mPaintLinha.setStrokeWidth(densidade);
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap bitmap) {
        // Decoded images are immutable; the pad needs one it can draw on.
        mBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The canvas is rebuilt so that later strokes land on the new bitmap rather than on the
        // old one.
        mCanvas = new Canvas(mBitmap);
        invalidate();
    }

    //desenha a linha onde se assina, em 3/4 da altura
    public void desenhaLinha(float w, float h) {
        // With no bitmap yet, the w and h passed in size a new one, truncated to ints; a size
        // under 1 draws nothing.
        if (mBitmap == null) {
            if (w < 1 || h < 1) {
                return;
            }
            criaBitmap((int) w, (int) h);
        }
        // With w 400 and h 200 the line runs from x 40 to x 360 at y 150; w and h are used as
        // passed even when the bitmap has another size.
        float y = h * 0.75f;
        mCanvas.drawLine(w * 0.1f, y, w * 0.9f, y, mPaintLinha);
        invalidate();
    }

    //limpa a assinatura e redesenha a linha
    public void apagaAssinatura(float w, float h) {
        mPath.reset();
        if (mBitmap != null) {
            mBitmap.eraseColor(Color.WHITE);
        }
        desenhaLinha(w, h);
    }

    private void criaBitmap(int w, int h) {
        // The old drawing is stretched onto the new bitmap, so a resize keeps the signature
        // instead of clearing it.
        Bitmap anterior = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mBitmap.eraseColor(Color.WHITE);
        mCanvas = new Canvas(mBitmap);
        if (anterior != null) {
            mCanvas.drawBitmap(Bitmap.createScaledBitmap(anterior, w, h, true), 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change of size rebuilds the bitmap, so a layout pass at the same size keeps
        // the drawing unscaled.
        if (w > 0 && h > 0 && (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h)) {
            criaBitmap(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        // The path holds only the stroke in progress, because finished strokes are already in the
        // bitmap.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views until there is a canvas to draw on.
        if (mCanvas == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Curves through the previous point to the midpoint between it and the new one,
                // which smooths the line: at (10,10), moving to (20,30), the segment ends at
                // (15,20).
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                // O traço terminado passa para o bitmap
                mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped without reaching the bitmap.
                mPath.reset();
                break;
        }
        invalidate();
        return true;
    }
}
