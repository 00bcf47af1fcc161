/*
 * Checks that the new beauty filter sends its levels to the shader as uniforms when it draws, and
 * that a null param keeps the last levels. A helper draws one frame through the recording GLES
 * shadow and folds the logged uniform calls into a sorted map, so a whole frame's uniforms can be
 * compared as one string.
 */
package com.tormeria.beautylibrary.filter.glfilter.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormeria.beautylibrary.filter.glfilter.beauty.bean.BeautyParam;
import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.beautylibrary.render.gpuImage.RecordingGLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RecordingGLES20.class)
public class GLImageNewBeautyFilterTest {

    /** The value each uniform holds at the draw: the last one sent, all with the program in use. */
    private static Map<String, String> drawAndRead(GLImageNewBeautyFilter filter) {
        // The shadow's logs are static and outlive a frame, so they are cleared to leave only this
        // draw's calls.
        RecordingGLES20.uniforms.clear();
        RecordingGLES20.draws.clear();
        FloatBuffer quad = MHGPUImageConstants.floatArrayToBuffer(MHGPUImageConstants.squareVertices);
        filter.drawFrame(7, quad, quad);
        assertEquals(1, RecordingGLES20.draws.size());
        assertEquals(7, RecordingGLES20.draws.get(0)[1]);
        Map<String, String> values = new TreeMap<>();
        for (String call : RecordingGLES20.uniforms) {
            // Each logged entry reads "program name=value", so splitting on a space or '=' gives
            // the program, the name and the value.
            String[] parts = call.split("[ =]");
            assertEquals(String.valueOf(RecordingGLES20.draws.get(0)[0]), parts[0]);
            // A later send of the same name overwrites an earlier one, and the TreeMap sorts by
            // name, so toString gives a stable order.
            values.put(parts[1], parts[2]);
        }
        return values;
    }

    @Test
    public void drawSendsTheMappedClampedLevelsAndANullParamKeepsThem() {
        RecordingGLES20.reset();
        GLImageNewBeautyFilter filter = new GLImageNewBeautyFilter(RuntimeEnvironment.getApplication());
        assertTrue(OpenGLUtils.getShaderFromAssets(RuntimeEnvironment.getApplication(),
                "shader/beauty/fragment_new_beauty.glsl").contains("uniform float skinWhiting;"));
        filter.onInputSizeChanged(720, 1280);
        BeautyParam param = new BeautyParam();
        param.whitingIntensity = 0.5f;
        param.tendernessIntensity = 2f;
        param.saturationIntensity = -1f;
        filter.onBeauty(param);
        // singleStepOffset is one texel at 720x1280: 1/720 = 0.0013888889 and 1/1280 = 7.8125E-4.
        String expected = "{singleStepOffset=0.0013888889,7.8125E-4, skinBlemishRemoval=0.569856,0.905464,1.0, "
                + "skinSaturation=-0.25,0.0, skinTenderness=0.36, skinWhiting=0.16}";
        assertEquals(expected, drawAndRead(filter).toString());

        // A null param must not reset anything: the next draw still sends the levels set before.
        filter.onBeauty(null);
        Map<String, String> kept = drawAndRead(filter);
        assertEquals("0.16", kept.get("skinWhiting"));
        assertEquals("0.36", kept.get("skinTenderness"));
    }
}
