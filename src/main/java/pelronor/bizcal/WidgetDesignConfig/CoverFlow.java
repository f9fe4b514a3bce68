package pelronor.bizcal.WidgetDesignConfig;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that shows its items as a cover flow: the item in the centre faces the viewer, its
 * neighbours are turned away and set back the further they are from the centre.
 */
public class CoverFlow extends Gallery {

    /** Largest turn of an item beside the centre, in degrees. */
    private static final int MAX_ROTATION = 50;
    /** How far an item at the edge is pushed back (a positive z moves away from the viewer). */
    private static final int MAX_DEPTH = 120;

    private final Camera camera = new Camera();

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        int center = getCenterOfCoverflow();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        float offset = center == 0 ? 0f : (float) (center - childCenter) / center;
        offset = Math.max(-1f, Math.min(1f, offset));
        transformImage(child, t, offset);
        return true;
    }

    private void transformImage(View child, Transformation t, float offset) {
        Matrix matrix = t.getMatrix();
        int w = child.getWidth();
        int h = child.getHeight();
        camera.save();
        camera.translate(0f, 0f, MAX_DEPTH * Math.abs(offset));
        camera.rotateY(MAX_ROTATION * offset);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-w / 2f, -h / 2f);
        matrix.postTranslate(w / 2f, h / 2f);
        t.setAlpha(1f - 0.4f * Math.abs(offset));
    }
}
