/*
 * An Animation that rotates a view about its vertical axis through a Camera while moving it along
 * the depth axis, which gives a perspective turn. Each frame interpolates the angle linearly and
 * wraps the camera matrix in shifts so that rotation happens about the given pivot. The camera is
 * created in initialize, which the framework calls before applyTransformation.
 */
package app.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private float startDegrees;
    private float endDegrees;
    private float pivotX;
    private float pivotY;
    private float depthZ;
    private Camera camera;

    /**
     * If true, depth grows from 0 to depthZ over the run; if false, it shrinks from depthZ to 0.
     */
    private boolean reverse;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean doReverse) {
        startDegrees = fromDegrees;
        endDegrees = toDegrees;
        pivotX = centerX;
        pivotY = centerY;
        depthZ = depth;
        reverse = doReverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final float fromDegrees = startDegrees;
        // For example, with from 0 to 90 and interpolatedTime 0.5, degrees is 45.
        float degrees = fromDegrees + (endDegrees - fromDegrees) * interpolatedTime;
        float centerX = pivotX;
        float centerY = pivotY;
        Camera camera = this.camera;

        final Matrix matrix = transformation.getMatrix();

        // save and restore stop one frame's translation and rotation from building up on the
        // camera for the next frame.
        camera.save();
        if (reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera transform and back afterwards makes the
        // rotation centre on (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A fresh Camera per initialize gives each run a clean camera state.
        camera = new Camera();
    }
}
