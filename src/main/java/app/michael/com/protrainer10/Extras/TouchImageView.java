/*
 * Keeps one Matrix that maps the drawable into the view's content area, plus a zoom factor
 * relative to the fit-to-view scale. ajustaImagem resets both whenever the drawable or the size
 * changes. One-finger moves post translations and pinches post scales around the focus point, and
 * corrigeTranslacao runs after each to centre or clamp the image. onTouchEvent applies the matrix
 * and notifies the listener after every event it handles, and getZoomedRect reads the same matrix
 * back to report the visible part.
 */
package app.michael.com.protrainer10.Extras;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that pans with one finger and zooms with two. At zoom 1 the whole image fits the
 * view, centred; the zoom goes up to ZOOM_MAXIMO and the image never leaves a gap it could fill.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    /**
     * Upper bound of zoom, relative to the fit scale; the lower bound is 1.
     */
    private static final float ZOOM_MAXIMO = 4f;

    private Matrix matriz;
    private float zoom = 1f;
    private ScaleGestureDetector detectorEscala;
    private PointF ultimoPonto = new PointF();
    /**
     * Set when a finger goes down or up, so the next move only records its point.
     */
    private boolean reiniciaPonto;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context) {
        super(context);
        inicia(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicia(context);
    }

    private void inicia(Context context) {
        matriz = new Matrix();
        setScaleType(ScaleType.MATRIX);
        detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The requested zoom is clamped, then applied as a ratio to the old zoom: from
                // zoom 3.5, a pinch factor of 1.5 gives 5.25, which is clamped to 4, so the matrix
                // scales by 4/3.5.
                float novoZoom = Math.max(1f, Math.min(ZOOM_MAXIMO, zoom * detector.getScaleFactor()));
                float fator = novoZoom / zoom;
                zoom = novoZoom;
                // Removing the padding moves the focus from view coordinates into the content
                // coordinates the matrix works in.
                matriz.postScale(fator, fator, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                corrigeTranslacao();
                return true;
            }
        });
        // This runs before the view has a size, so the guard in ajustaImagem returns here;
        // onSizeChanged and setImageDrawable apply the fit later.
        ajustaImagem();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener l) {
        listener = l;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        // The exact comparison works because the clamp in onScale sets zoom to exactly 1f at the
        // lower end.
        return zoom != 1f;
    }

    /**
     * The visible part of the image, as fractions 0..1 of its width and height.
     */
    public RectF getZoomedRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return new RectF(0, 0, 1, 1);
        }
        Matrix inversa = new Matrix();
        // Inverting the matrix maps the visible content rect back to drawable pixels: for an image
        // 1000 wide whose visible part maps to 250..750, the result is 0.25..0.75.
        matriz.invert(inversa);
        RectF r = new RectF(0, 0, larguraVisivel(), alturaVisivel());
        inversa.mapRect(r);
        float w = d.getIntrinsicWidth();
        float h = d.getIntrinsicHeight();
        // The fractions are clamped to 0..1 because, for a centred image smaller than the view,
        // the view maps past the image's edges.
        return new RectF(Math.max(0f, r.left / w), Math.max(0f, r.top / h),
                Math.min(1f, r.right / w), Math.min(1f, r.bottom / h));
    }

    //centro da parte visivel, em frações da imagem
    public PointF getScrollPosition() {
        RectF r = getZoomedRect();
        return new PointF(r.centerX(), r.centerY());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable always starts at zoom 1, fitted and centred.
        ajustaImagem();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ajustaImagem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return false;
        }
        // The scale detector sees every event, including the ones that also pan.
        detectorEscala.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ultimoPonto.set(event.getX(), event.getY());
                reiniciaPonto = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // O dedo que segue muda: o proximo movimento parte de onde ele estiver
                reiniciaPonto = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Right after a pointer change, getX may refer to another finger, so this move
                // only resets the reference point and the image does not jump.
                if (reiniciaPonto) {
                    reiniciaPonto = false;
                } else if (!detectorEscala.isInProgress()) {
                    matriz.postTranslate(event.getX() - ultimoPonto.x, event.getY() - ultimoPonto.y);
                    corrigeTranslacao();
                }
                ultimoPonto.set(event.getX(), event.getY());
                break;
        }
        setImageMatrix(matriz);
        if (listener != null) {
            listener.onMove();
        }
        return true;
    }

    //imagem inteira na view, centralizada (zoom 1)
    private void ajustaImagem() {
        Drawable d = getDrawable();
        // matriz is null when the ImageView constructor sets a drawable before inicia runs; zero
        // sizes occur before layout or with drawables that have no intrinsic size.
        if (matriz == null || d == null || larguraVisivel() <= 0 || alturaVisivel() <= 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio makes both sides fit: a 500×1000 content area and a 1000×1000 image
        // give scale 0.5.
        float escala = Math.min(larguraVisivel() / d.getIntrinsicWidth(), alturaVisivel() / d.getIntrinsicHeight());
        matriz.setScale(escala, escala);
        zoom = 1f;
        corrigeTranslacao();
        setImageMatrix(matriz);
    }

    //centraliza o lado menor que a view e não deixa sobra no lado maior
    private void corrigeTranslacao() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matriz.mapRect(r);
        matriz.postTranslate(correcao(r.left, r.right, larguraVisivel()), correcao(r.top, r.bottom, alturaVisivel()));
    }

    private float correcao(float inicio, float fim, float tamanho) {
        // A side no larger than the view is centred: the image scaled to 500 tall in a 1000-tall
        // area gets its top at 250.
        if (fim - inicio <= tamanho) {
            return (tamanho - (fim - inicio)) / 2 - inicio;
        }
        // A larger side is pulled back to close a gap: content from 100 to 1100 in a 500-wide view
        // shifts by -100, and content from -700 to 300 shifts by 200 so that it ends at the edge.
        if (inicio > 0) {
            return -inicio;
        }
        if (fim < tamanho) {
            return tamanho - fim;
        }
        return 0;
    }

    private float larguraVisivel() {
        // This is zero or negative before layout, which the guard in ajustaImagem catches.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float alturaVisivel() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
