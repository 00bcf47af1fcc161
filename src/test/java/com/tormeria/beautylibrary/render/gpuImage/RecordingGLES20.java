/*
 * Stands in for GLES20 under Robolectric and records what the render code sends to GL instead of
 * drawing. glUseProgram, glBindTexture, glBindFramebuffer and glFramebufferTexture2D only set the
 * tracked state, and the recording calls then read that state. Uniforms are logged under the
 * current program, uploads and sizes under the bound texture, and draws under the program, the
 * bound texture and the texture attached to the current framebuffer. Everything is static and
 * outlives a test, so reset() must run before each one.
 */
package com.tormeria.beautylibrary.render.gpuImage;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: records the GLES20 calls the render code makes (uniforms by name, draws with the
 * texture bound last and the texture drawn into, uploads and read-backs).
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * A name's index here is the location handed out for it, whatever the program, so programs
     * that share a uniform name also share its location.
     */
    public static final List<String> uniformNames = new ArrayList<>();
    /** "program name=v1,v2" per uniform call. */
    public static final List<String> uniforms = new ArrayList<>();
    /** {program, texture bound last, output texture, output width, output height} per draw. */
    public static final List<int[]> draws = new ArrayList<>();
    /** texture id to {width, height}; bytes of luminance uploads. */
    public static final Map<Integer, int[]> sizes = new HashMap<>();
    public static final List<byte[]> uploads = new ArrayList<>();
    public static final List<int[]> reads = new ArrayList<>();
    public static final List<Integer> deletedPrograms = new ArrayList<>();
    private static final Map<Integer, Integer> attachments = new HashMap<>();
    private static int program, bound, framebuffer;

    public static void reset() {
        uniformNames.clear(); uniforms.clear(); draws.clear(); sizes.clear(); uploads.clear(); reads.clear(); deletedPrograms.clear();
        attachments.clear();
        program = bound = framebuffer = 0;
    }

    @Implementation protected static int glGetUniformLocation(int p, String name) {
        if (!uniformNames.contains(name)) uniformNames.add(name);
        return uniformNames.indexOf(name);
    }

    /**
     * Maps the location back to its name, so the location must come from glGetUniformLocation.
     * With program 3, the name "center", v = {0.5, 1} and n = 2, this adds "3 center=0.5,1.0".
     */
    private static void record(int location, float[] v, int n) {
        StringBuilder s = new StringBuilder(program + " " + uniformNames.get(location) + "=");
        for (int i = 0; i < n; i++) s.append(i == 0 ? "" : ",").append(v[i]);
        uniforms.add(s.toString());
    }

    @Implementation protected static void glUniform1f(int l, float x) { record(l, new float[]{x}, 1); }
    @Implementation protected static void glUniform2fv(int l, int c, float[] v, int o) { record(l, v, 2); }
    @Implementation protected static void glUniform3fv(int l, int c, float[] v, int o) { record(l, v, 3); }
    @Implementation protected static void glUseProgram(int p) { program = p; }
    @Implementation protected static void glDeleteProgram(int p) { deletedPrograms.add(p); }
    @Implementation protected static void glBindTexture(int t, int tex) { bound = tex; }
    @Implementation protected static void glBindFramebuffer(int t, int fb) { framebuffer = fb; }

    @Implementation protected static void glFramebufferTexture2D(int t, int a, int tt, int tex, int l) {
        attachments.put(framebuffer, tex);
    }

    @Implementation protected static void glTexImage2D(int t, int l, int f, int w, int h, int b, int ff, int type, Buffer data) {
        sizes.put(bound, new int[]{w, h});
        if (f == GLES20.GL_LUMINANCE) {
            byte[] bytes = new byte[w * h];
            ((ByteBuffer) data).duplicate().get(bytes);
            uploads.add(bytes);
        }
    }

    @Implementation protected static void glDrawArrays(int mode, int first, int count) {
        // Framebuffer 0, or a framebuffer with nothing attached, gives out 0, and a texture with
        // no recorded size gives 0 x 0.
        int out = attachments.getOrDefault(framebuffer, 0);
        int[] size = sizes.getOrDefault(out, new int[2]);
        draws.add(new int[]{program, bound, out, size[0], size[1]});
    }

    /** Fills read-backs with 1, 2, 3... */
    @Implementation protected static void glReadPixels(int x, int y, int w, int h, int f, int t, Buffer pixels) {
        reads.add(new int[]{w, h});
        ByteBuffer buffer = (ByteBuffer) pixels;
        while (buffer.hasRemaining()) buffer.put((byte) reads.size());
    }
}
