/*
 * Wraps one GL program. The constructor compiles both shaders and attaches them; link then links
 * the program and frees the shaders; the index methods query locations in the linked program.
 * Every call must run on a thread with the GL context current. link must come before
 * attributeIndex and uniformIndex, because locations exist only after a successful link.
 */
package com.tormeria.beautylibrary.render.gpuImage;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A GL program built from a vertex and a fragment shader source.
 */
public class MHGLProgram {
    private static final String TAG = "MHGLProgram";

    public int program;
    private int vertShader;
    private int fragShader;

    public MHGLProgram(String vertexShaderString, String fragmentShaderString) {
        program = GLES20.glCreateProgram();
        vertShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderString);
        fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderString);
        GLES20.glAttachShader(program, vertShader);
        GLES20.glAttachShader(program, fragShader);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged. The shader is still returned and attached, so the
        // failure then shows up as a failed link.
        if (status[0] == 0) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Links the program; on failure the GL info log is written to the log and false returned.
     */
    public boolean link() {
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are no longer needed once linking was tried.
        GLES20.glDeleteShader(vertShader);
        GLES20.glDeleteShader(fragShader);
        // Zero marks the shaders as gone. GL frees shaders that are still attached only when the
        // program itself is deleted.
        vertShader = 0;
        fragShader = 0;
        if (status[0] == 0) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            return false;
        }
        return true;
    }

    public int attributeIndex(String attributeName) {
        return GLES20.glGetAttribLocation(program, attributeName);
    }

    public int uniformIndex(String uniformName) {
        // Returns -1 for a name that the linked program lacks or does not use.
        return GLES20.glGetUniformLocation(program, uniformName);
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void destroy() {
        // A program value of 0 marks a destroyed program, so a second destroy does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
