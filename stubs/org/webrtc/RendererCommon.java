// Stand-in for the WebRTC SDK's RendererCommon (no GL renderer on this JVM), written from this
// project's callers.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {
    }

    // A column-major 4x4 texture matrix without its z row and column, as a row-major 3x3 Matrix.
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        int[] kept = {0, 1, 3};
        float[] values = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                values[row * 3 + col] = matrix4x4[kept[col] * 4 + kept[row]];
            }
        }
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
