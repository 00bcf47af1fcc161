/*
 * Forms a push-based chain of GL filters. A producer sets a filter's input size and framebuffer
 * and calls newFrameReady. The filter draws the input quad with its program into its own output
 * framebuffer, then does the same for each target in turn, so a whole chain runs depth-first and
 * synchronously within one call. Subclasses change the draw by overriding renderToTexture, usually
 * setting extra uniforms and textures before calling the base, or change what is passed on through
 * framebufferForOutput. All of this is GL work, so the context must be current on the calling
 * thread.
 */
package com.tormeria.beautylibrary.render.gpuImage;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The pass-through filter and the base of every filter. A frame arrives as a framebuffer
 * (setInputSize, setInputFramebuffer, newFrameReady), is drawn by renderToTexture into
 * outputFramebuffer and handed to each target in the order they were added.
 */
public class MHGPUImageFilter {
    /**
     * Passes position straight through and hands the texture coordinate to the fragment shader as
     * textureCoordinate.
     */
    public static final String kMHGPUImageVertexShaderString = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}\n";
    public static final String kMHGPUImagePassthroughFragmentShaderString = "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n";

    protected MHGPUImageEGLContext glContext;
    protected MHGLProgram filterProgram;
    protected int filterPositionAttribute;
    protected int filterTextureCoordinateAttribute;
    protected int filterInputTextureUniform;
    /**
     * Set by the previous stage; this filter reads its texture but never destroys it.
     */
    protected MHGPUImageFramebuffer firstInputFramebuffer;
    /**
     * Owned by this filter: it is recreated when the size changes and freed in destroy, and
     * targets read it without copying.
     */
    protected MHGPUImageFramebuffer outputFramebuffer;
    protected int inputWidth;
    protected int inputHeight;
    protected MHGPUImageConstants.MHGPUImageRotationMode rotateMode = MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageNoRotation;

    protected final FloatBuffer vertexBuffer = MHGPUImageConstants.floatArrayToBuffer(MHGPUImageConstants.squareVertices);
    /**
     * Built from rotateMode's initial value and replaced whenever setRotateMode runs.
     */
    private FloatBuffer textureCoordinateBuffer = MHGPUImageConstants.floatArrayToBuffer(MHGPUImageConstants.textureCoordinatesForRotation(rotateMode));
    private final List<MHGPUImageFilter> targets = new ArrayList<>();

    /**
     * Sets no program: a subclass sets filterProgram itself, a plain instance gets the pass-through
     * program on its first frame.
     */
    public MHGPUImageFilter(MHGPUImageEGLContext context) {
        glContext = context;
    }

    public MHGPUImageFilter(MHGPUImageEGLContext context, String vertexShaderString, String fragmentShaderString) {
        this(context);
        // The GL context must be current here, because the program is compiled and linked at this
        // point.
        initProgram(vertexShaderString, fragmentShaderString);
    }

    protected void initProgram(String vertexShaderString, String fragmentShaderString) {
        filterProgram = new MHGLProgram(vertexShaderString, fragmentShaderString);
        // Locations are queried after linking, since they exist only in a linked program.
        filterProgram.link();
        filterPositionAttribute = filterProgram.attributeIndex("position");
        filterTextureCoordinateAttribute = filterProgram.attributeIndex("inputTextureCoordinate");
        filterInputTextureUniform = filterProgram.uniformIndex("inputImageTexture");
        // The program is left current.
        filterProgram.use();
    }

    public void addTarget(MHGPUImageFilter target) {
        // Targets receive the frame in insertion order; a target added twice renders twice per
        // frame.
        targets.add(target);
    }

    public void removeAllTargets() {
        targets.clear();
    }

    public void setRotateMode(MHGPUImageConstants.MHGPUImageRotationMode rotationMode) {
        rotateMode = rotationMode;
        // The new coordinates take effect on the next newFrameReady, which passes this buffer to
        // renderToTexture.
        textureCoordinateBuffer = MHGPUImageConstants.floatArrayToBuffer(MHGPUImageConstants.textureCoordinatesForRotation(rotationMode));
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
        // newFrameReady calls this for every frame, not only when the size changes.
        setupFilterForSize(width, height);
    }

    /**
     * Called with every input size; subclasses derive size-dependent values here.
     */
    public void setupFilterForSize(int width, int height) {
    }

    public void setInputFramebuffer(MHGPUImageFramebuffer framebuffer) {
        firstInputFramebuffer = framebuffer;
    }

    public void newFrameReady() {
        renderToTexture(vertexBuffer, textureCoordinateBuffer);
        MHGPUImageFramebuffer output = framebufferForOutput();
        for (MHGPUImageFilter target : targets) {
            // Every target receives the same output framebuffer and its size. With rotation the
            // size is already swapped; for example, a 720x1280 input rotated left reaches the
            // targets as 1280x720.
            target.setInputSize(output.width, output.height);
            target.setInputFramebuffer(output);
            target.newFrameReady();
        }
    }

    /**
     * The framebuffer holding this filter's result, the one handed to the targets.
     */
    protected MHGPUImageFramebuffer framebufferForOutput() {
        return outputFramebuffer;
    }

    /**
     * Draws the input, rotated by rotateMode, into an output framebuffer of the rotated input size.
     */
    protected void renderToTexture(Buffer vertices, Buffer textureCoords) {
        // A plain instance makes no GL calls in its constructor; its pass-through program is built
        // here on the first frame.
        if (filterProgram == null) {
            initProgram(kMHGPUImageVertexShaderString, kMHGPUImagePassthroughFragmentShaderString);
        }
        filterProgram.use();
        // Sizing comes before the draw so that the output matches this frame's rotated input.
        sizeOutputFramebuffer();
        renderInputInto(outputFramebuffer, vertices, textureCoords);
    }

    /**
     * Gives outputFramebuffer the rotated input size, making it anew when the size changed.
     */
    protected void sizeOutputFramebuffer() {
        boolean swap = MHGPUImageConstants.needExchangeWidthAndHeightWithRotation(rotateMode);
        int width = swap ? inputHeight : inputWidth;
        int height = swap ? inputWidth : inputHeight;
        // The framebuffer is reused across frames while the size stays the same; only a size
        // change destroys and recreates it.
        if (outputFramebuffer != null && (width != outputFramebuffer.width || height != outputFramebuffer.height)) {
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }
        if (outputFramebuffer == null) {
            outputFramebuffer = new MHGPUImageFramebuffer(width, height);
        }
    }

    /**
     * Draws firstInputFramebuffer's texture (unit 2) with the current program into target.
     */
    protected void renderInputInto(MHGPUImageFramebuffer target, Buffer vertices, Buffer textureCoords) {
        target.activateFramebuffer();
        // Clears to transparent black so that pixels the draw does not cover carry nothing from
        // the previous frame.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Unit 2 holds the input; subclasses bind their extra textures to other units, for example
        // 3 upward in the colour filter.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, firstInputFramebuffer.texture[0]);
        GLES20.glUniform1i(filterInputTextureUniform, 2);
        drawSquare(filterPositionAttribute, filterTextureCoordinateAttribute, vertices, textureCoords);
    }

    protected static void drawSquare(int positionAttribute, int textureCoordinateAttribute, Buffer vertices, Buffer textureCoords) {
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordinateAttribute);
        // Both buffers supply two floats per vertex, read from their current position. Four
        // vertices as a triangle strip make two triangles that cover the quad.
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays are disabled again so that the next program's draw does not read these
        // attribute arrays.
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute);
    }

    public void destroy() {
        // Only what this filter made is freed, not the targets or the input framebuffer. The
        // fields are nulled so that a second destroy does nothing.
        if (outputFramebuffer != null) {
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }
        if (filterProgram != null) {
            filterProgram.destroy();
            filterProgram = null;
        }
    }
}
