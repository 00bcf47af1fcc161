package com.facegl;

/**
 * Stand-in for the face detector's output (com.facegl.Face), which the host app hands to
 * MHRender.setFaceList. It holds the landmark points of one face, in pixels of the image the
 * detector saw, as x0, y0, x1, y1, ... in this order:
 * 0 left eye centre, 1 right eye centre, 2 left eye outer corner, 3 left eye inner corner,
 * 4 right eye inner corner, 5 right eye outer corner, 6 left eyebrow, 7 right eyebrow,
 * 8 nose bridge (between the eyes), 9 nose tip, 10 left alar, 11 right alar, 12 left mouth corner,
 * 13 right mouth corner, 14 chin, 15 left jaw, 16 right jaw, 17 forehead.
 */
public class Face {
    /** Landmarks in pixels of the detector's image. */
    public final float[] landmarks;

    /**
     * The landmarks for the current frame, set by update: 0..1 across the frame's width and down
     * its height, the texture coordinates the filters sample at.
     */
    public final float[] points;

    public Face(float[] landmarks) {
        this.landmarks = landmarks;
        this.points = new float[landmarks.length];
    }

    /**
     * Maps the landmarks onto the current width x height frame. rotation (0, 90, 180, 270) is how
     * far the detector's image was turned clockwise from the frame (so at 90 and 270 it was
     * height x width); mirror flips the result left to right.
     */
    public void update(boolean mirror, int rotation, int width, int height) {
        boolean turned = rotation == 90 || rotation == 270;
        float w = turned ? height : width;
        float h = turned ? width : height;
        for (int i = 0; i + 1 < landmarks.length; i += 2) {
            float u = landmarks[i] / w;
            float v = landmarks[i + 1] / h;
            float x = u, y = v;
            if (rotation == 90) {
                x = v;
                y = 1 - u;
            } else if (rotation == 180) {
                x = 1 - u;
                y = 1 - v;
            } else if (rotation == 270) {
                x = 1 - v;
                y = u;
            }
            points[i] = mirror ? 1 - x : x;
            points[i + 1] = y;
        }
    }
}
