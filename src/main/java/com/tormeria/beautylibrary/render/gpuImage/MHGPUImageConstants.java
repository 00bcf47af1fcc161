package com.tormeria.beautylibrary.render.gpuImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertices, texture coordinates and rotation modes shared by the filters.
 */
public class MHGPUImageConstants {

    public enum MHGPUImageRotationMode {
        kMHGPUImageNoRotation,
        kMHGPUImageRotateLeft,
        kMHGPUImageRotateRight
    }

    /**
     * A full-viewport quad drawn as a triangle strip: bottom left, bottom right, top left, top right.
     */
    public static final float[] squareVertices = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Listed in squareVertices' order, one (s, t) pair per vertex.
     */
    private static final float[] noRotationTextureCoordinates = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    // Left maps (x, y) to (1 - y, x) and right maps (x, y) to (y, 1 - x), so each undoes the other.
    private static final float[] rotateLeftTextureCoordinates = {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    private static final float[] rotateRightTextureCoordinates = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    public static float[] textureCoordinatesForRotation(MHGPUImageRotationMode rotationMode) {
        // A null mode throws NullPointerException from the switch.
        switch (rotationMode) {
            case kMHGPUImageRotateLeft:
                // Returns copies, so a caller changing its array leaves the shared tables intact.
                return rotateLeftTextureCoordinates.clone();
            case kMHGPUImageRotateRight:
                return rotateRightTextureCoordinates.clone();
            default:
                return noRotationTextureCoordinates.clone();
        }
    }

    /**
     * A quarter turn swaps the width and the height of the frame.
     */
    public static boolean needExchangeWidthAndHeightWithRotation(MHGPUImageRotationMode rotationMode) {
        return rotationMode == MHGPUImageRotationMode.kMHGPUImageRotateLeft
                || rotationMode == MHGPUImageRotationMode.kMHGPUImageRotateRight;
    }

    public static FloatBuffer floatArrayToBuffer(float[] array) {
        // Direct and in native order so GL can read it; 4 bytes per float, e.g. 8 floats take 32
        // bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so GL reads from the first value.
        buffer.put(array).position(0);
        return buffer;
    }
}
