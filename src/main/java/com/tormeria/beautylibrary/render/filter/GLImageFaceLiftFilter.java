/*
 * Reshapes faces by moving the point each output pixel samples from. On every frame
 * renderToTexture rebuilds the warp list from the faces given to setFaceList, up to mMaxFace of
 * them. addFaceWarps turns each nonzero intensity into one or two circular warps placed on the
 * face's key points and sized by the eye distance, and add packs them into warpArea and warpMove.
 * The shader then applies the warps in order, each one on the coordinate left by the ones before
 * it. Points are read as x, y pairs in the same 0..1 space as textureCoordinate.
 */
package com.tormeria.beautylibrary.render.filter;

import android.opengl.GLES20;

import com.facegl.Face;
import com.tormeria.beautylibrary.manager.FilterShaderManager;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageEGLContext;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageFilter;

import java.nio.Buffer;
import java.util.List;

/**
 * 美型：按人脸关键点（com.facegl.Face 的编号）做局部变形。每个变形是一个圆形区域（中心、半径，
 * 半径以帧高为 1），区域内按 (1 - d²/r²) 衰减地缩放（正为放大）或平移。强度 0 不加变形。
 */
public class GLImageFaceLiftFilter extends MHGPUImageFilter {

    /**
     * Sets the size of both the shader arrays and the Java arrays. A face with every effect on
     * adds 19 warps, so two faces fit fully (38) and a third keeps only its first 10.
     */
    protected static final int MAX_WARPS = 48;

    /**
     * The loop has a constant bound, as GLSL ES 1.00 needs, and breaks at warpCount. d is scaled
     * by aspectRatio so that the circle is round in pixels. A positive area.w pulls the sample
     * toward the centre, which enlarges. Example: halfway to the rim, dot / r² is 0.25 and w is
     * 0.75, so a scale strength of 0.25 pulls the sample 0.1875 of the way in.
     */
    public static final String kFaceWarpFragmentShaderString = "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int warpCount;\n" +
            "uniform float aspectRatio;\n" +
            // centre x, centre y, radius, scale strength; then the move at the centre
            "uniform vec4 warpArea[" + MAX_WARPS + "];\n" +
            "uniform vec2 warpMove[" + MAX_WARPS + "];\n" +
            "void main() {\n" +
            "    vec2 coord = textureCoordinate;\n" +
            "    for (int i = 0; i < " + MAX_WARPS + "; i++) {\n" +
            "        if (i >= warpCount) break;\n" +
            "        vec4 area = warpArea[i];\n" +
            "        vec2 d = (coord - area.xy) * vec2(aspectRatio, 1.0);\n" +
            "        float w = 1.0 - dot(d, d) / (area.z * area.z);\n" +
            "        if (w > 0.0) {\n" +
            "            coord = coord - warpMove[i] * w * w - (coord - area.xy) * area.w * w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, coord);\n" +
            "}\n";

    /**
     * Uniform locations, looked up once in the constructor.
     */
    private int warpCountUniform;
    private int aspectRatioUniform;
    private int warpAreaUniform;
    private int warpMoveUniform;
    /**
     * Only the first warpCount entries are uploaded, so stale entries past that count are never
     * read.
     */
    private final float[] warpArea = new float[MAX_WARPS * 4];
    private final float[] warpMove = new float[MAX_WARPS * 2];
    /**
     * Counts the warps filled this frame; renderToTexture sets it back to 0 before rebuilding.
     */
    private int warpCount;

    /**
     * Null means no faces; the list is kept as passed and read again on every frame.
     */
    private List<Face> mFaces;
    private int mMaxFace = 3;

    /**
     * Each intensity is divided by 100 and multiplied by a fixed factor per effect, and the sign
     * of that factor sets the direction of the warp.
     */
    private int bigEye, faceLift, mouthSmall, noseLift, chinLift, foreheadLift, lengthenNoseLift;
    private int eyeBrow, eyeLength, eyeCorner, eyeAlat, faceShave;

    public GLImageFaceLiftFilter(MHGPUImageEGLContext context) {
        super(context, FilterShaderManager.getInstance().getkFacePointsShaderString(), kFaceWarpFragmentShaderString);
        warpCountUniform = filterProgram.uniformIndex("warpCount");
        aspectRatioUniform = filterProgram.uniformIndex("aspectRatio");
        warpAreaUniform = filterProgram.uniformIndex("warpArea");
        warpMoveUniform = filterProgram.uniformIndex("warpMove");
    }

    public void setFaceList(List<Face> faces) {
        mFaces = faces;
    }

    public void setMaxFace(int maxFace) {
        mMaxFace = maxFace;
    }

    // 各强度 0..100
    public void setBigEyeIntensity(int value) { bigEye = value; }
    public void setFaceLiftIntensity(int value) { faceLift = value; }
    public void setMouthSmallIntensity(int value) { mouthSmall = value; }
    public void setNoseLiftIntensity(int value) { noseLift = value; }
    public void setChinLiftIntensity(int value) { chinLift = value; }
    public void setForeheadLiftIntensity(int value) { foreheadLift = value; }
    public void setLengthenNoseLiftIntensity(int value) { lengthenNoseLift = value; }
    public void setEyeBrowIntensity(int value) { eyeBrow = value; }
    public void setEyeLengthIntensity(int value) { eyeLength = value; }
    public void setEyeCornerIntensity(int value) { eyeCorner = value; }
    public void setEyeAlatIntensity(int value) { eyeAlat = value; }
    public void setFaceShaveIntensity(int value) { faceShave = value; }

    /**
     * Adds the warps of one face; p holds Face.points, aspect the frame's width / height.
     */
    protected void addFaceWarps(float[] p, float aspect) {
        // Every radius below is a multiple of this distance, so the warps follow the face's size
        // in the frame.
        float ed = eyeDistance(p, aspect);
        if (bigEye != 0) {
            // Uses the same two points as eyeDistance. Example: bigEye 100 with ed 0.2 gives a
            // radius of 0.1 and a strength of 0.25.
            scale(p[0], p[1], 0.5f * ed, 0.25f * bigEye / 100);
            scale(p[2], p[3], 0.5f * ed, 0.25f * bigEye / 100);
        }
        if (faceLift != 0) {
            moveToward(p, 15, 9, ed, 0.12f * faceLift / 100);
            moveToward(p, 16, 9, ed, 0.12f * faceLift / 100);
        }
        if (mouthSmall != 0) {
            // Centred on the midpoint of points 12 and 13; the negative strength shrinks.
            scale((p[24] + p[26]) / 2, (p[25] + p[27]) / 2, 0.6f * ed, -0.25f * mouthSmall / 100);
        }
        if (noseLift != 0) {
            scale(p[18], p[19], 0.5f * ed, -0.2f * noseLift / 100);
        }
        if (chinLift != 0) {
            // A negative k moves content away from the target point: at chinLift 100, point 14 is
            // pushed away from point 9 by 15% of their distance.
            moveToward(p, 14, 9, 0.8f * ed, -0.15f * chinLift / 100);
        }
        if (foreheadLift != 0) {
            moveToward(p, 17, 8, ed, -0.15f * foreheadLift / 100);
        }
        if (lengthenNoseLift != 0) {
            moveToward(p, 9, 8, 0.5f * ed, -0.15f * lengthenNoseLift / 100);
        }
        if (eyeBrow != 0) {
            moveToward(p, 6, 0, 0.5f * ed, -0.3f * eyeBrow / 100);
            moveToward(p, 7, 1, 0.5f * ed, -0.3f * eyeBrow / 100);
        }
        if (eyeLength != 0) {
            moveToward(p, 2, 0, 0.35f * ed, -0.3f * eyeLength / 100);
            moveToward(p, 5, 1, 0.35f * ed, -0.3f * eyeLength / 100);
        }
        if (eyeCorner != 0) {
            moveToward(p, 3, 0, 0.3f * ed, -0.3f * eyeCorner / 100);
            moveToward(p, 4, 1, 0.3f * ed, -0.3f * eyeCorner / 100);
        }
        if (eyeAlat != 0) {
            moveToward(p, 10, 9, 0.3f * ed, 0.3f * eyeAlat / 100);
            moveToward(p, 11, 9, 0.3f * ed, 0.3f * eyeAlat / 100);
        }
        if (faceShave != 0) {
            moveToward(p, 15, 14, 0.8f * ed, 0.1f * faceShave / 100);
            moveToward(p, 16, 14, 0.8f * ed, 0.1f * faceShave / 100);
        }
    }

    /**
     * The distance between the eye centres, in frame heights.
     */
    protected static float eyeDistance(float[] p, float aspect) {
        // x differences are multiplied by aspect to express them in frame heights. For example,
        // points at (0.4, 0.5) and (0.6, 0.5) on a 720x1280 frame give 0.2 * 0.5625 = 0.1125.
        return (float) Math.hypot((p[2] - p[0]) * aspect, p[3] - p[1]);
    }

    /**
     * Scales the circle round (x, y): strength > 0 enlarges, < 0 shrinks.
     */
    protected void scale(float x, float y, float radius, float strength) {
        // A pure scale warp has no move.
        add(x, y, radius, strength, 0, 0);
    }

    /**
     * Moves what is at point from toward point to by the fraction k of their distance.
     */
    protected void moveToward(float[] p, int from, int to, float radius, float k) {
        // Point i sits at p[2i], p[2i+1]. The move is the from-to difference times k and is not
        // normalised, so it grows with the distance between the two points.
        add(p[2 * from], p[2 * from + 1], radius, 0, (p[2 * to] - p[2 * from]) * k, (p[2 * to + 1] - p[2 * from + 1]) * k);
    }

    private void add(float x, float y, float radius, float strength, float dx, float dy) {
        // Once the arrays are full, further warps are dropped without notice, so later faces lose
        // their later effects.
        if (warpCount >= MAX_WARPS) {
            return;
        }
        warpArea[warpCount * 4] = x;
        warpArea[warpCount * 4 + 1] = y;
        warpArea[warpCount * 4 + 2] = radius;
        warpArea[warpCount * 4 + 3] = strength;
        warpMove[warpCount * 2] = dx;
        warpMove[warpCount * 2 + 1] = dy;
        warpCount++;
    }

    @Override
    protected void renderToTexture(Buffer vertex, Buffer textureBuffer) {
        // Taken from the current input size on each frame and used both for the eye distance and
        // for the shader's round circles.
        float aspect = (float) inputWidth / inputHeight;
        // Reset before rebuilding, so warps from the previous frame or from a face that is gone
        // never carry over.
        warpCount = 0;
        if (mFaces != null) {
            for (int i = 0; i < mFaces.size() && i < mMaxFace; i++) {
                addFaceWarps(mFaces.get(i).points, aspect);
            }
        }
        // glUniform calls target the program in use, so it has to be bound first.
        filterProgram.use();
        GLES20.glUniform1i(warpCountUniform, warpCount);
        GLES20.glUniform1f(aspectRatioUniform, aspect);
        // With no warps the arrays are not uploaded; warpCount 0 makes the shader loop break at
        // once, which copies the input unchanged.
        if (warpCount > 0) {
            GLES20.glUniform4fv(warpAreaUniform, warpCount, warpArea, 0);
            GLES20.glUniform2fv(warpMoveUniform, warpCount, warpMove, 0);
        }
        // Called last, so the draw sees this frame's uniforms.
        super.renderToTexture(vertex, textureBuffer);
    }
}
