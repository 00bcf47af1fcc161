package com.tormeria.beautylibrary.filter.glfilter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Texture helpers for the filters. Every call needs a current GL context.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    /**
     * Decodes an image from the assets into a new texture; 0 when it cannot be read.
     */
    public static int createTextureFromAssets(Context context, String name) {
        Bitmap bitmap;
        try (InputStream stream = context.getAssets().open(name)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + name, e);
            return 0;
        }
        // decodeStream returns null instead of throwing when the data is not a decodable image.
        if (bitmap == null) {
            return 0;
        }
        // GL copies the pixels during texImage2D, so the bitmap can be recycled as soon as this
        // returns.
        int texture = createTexture(bitmap);
        bitmap.recycle();
        return texture;
    }

    /**
     * Binds texture to unit index and points the sampler at location to it.
     */
    public static void bindTexture(int location, int texture, int index) {
        // The unit is GL_TEXTURE0 + index, so index counts from 0. The sampler is given the plain
        // index, not the enum.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(location, index);
    }

    /**
     * The pixels go into the texture that createTexture() leaves bound. Bitmap format and size are
     * taken from the bitmap itself.
     */
    public static int createTexture(Bitmap bitmap) {
        int texture = createTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    /**
     * A new texture, left bound, with linear filtering and clamped edges; the caller gives it its pixels.
     */
    public static int createTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // The filters use no mipmaps because only level 0 is ever uploaded. A mipmap min filter
        // would leave the texture incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 needs clamp-to-edge for non-power-of-two sizes. It also keeps edge samples from
        // wrapping to the far side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    /**
     * Uploads bitmap into an existing texture (a new one when texture is not a valid id) and returns the id.
     */
    public static int createTexture(Bitmap bitmap, int texture) {
        // Ids 0 and -1 mean no texture, so a new texture is made. Callers must keep the returned
        // id, not the one they passed in.
        if (texture <= 0) {
            return createTexture(bitmap);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    /**
     * Deletes a texture; ids of 0 or below (-1 stands for none) are skipped.
     */
    public static void deleteTexture(int texture) {
        if (texture > 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    /**
     * Reads a shader source from the assets; null when it cannot be read.
     */
    public static String getShaderFromAssets(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Shader files are decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "cannot read shader " + path, e);
            return null;
        }
    }
}
