/*
 * Checks the GPU image pipeline through the shared recording GLES20 shadow, whose draw records are
 * read here as program, input texture, output texture, width and height. Inputs, filters and
 * outputs are linked with addTarget, the output is set up before the input is processed, and each
 * test checks that every pass reads the texture the pass before it wrote. Around that the tests
 * check uniform values, framebuffer sizes, rotation, blur offsets, I420 plane placement and the
 * white filter's assets. The shadow's logs are static, so setUp resets them before each test.
 */
package com.tormeria.beautylibrary.render.gpuImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormeria.beautylibrary.filter.glfilter.utils.OpenGLUtils;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyBrightFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyTenderFilter;
import com.tormeria.beautylibrary.render.filter.beauty.GLImageBeautyWhiteFilter;
import com.tormeria.beautylibrary.render.filter.gpuimage.GPUImageGaussianBlurFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants.MHGPUImageRotationMode;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageI420DataInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageI420DataOutput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageTextureInput;
import com.tormeria.beautylibrary.render.gpuImage.inputOutput.MHGPUImageTextureOutput;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RecordingGLES20.class)
public class MHGPUImageFrameworkTest {
    /**
     * A texture number owned by the caller; the chain starts from it, and the last pass writes
     * back into it unless the output is given its own texture.
     */
    private static final int CALLER_TEXTURE = 900;
    private final MHGPUImageEGLContext context = new MHGPUImageEGLContext();

    @Before
    public void setUp() {
        RecordingGLES20.reset();
    }

    /**
     * Walks the draws in order: each one must read the texture the previous one wrote, and the
     * first must read firstInput.
     */
    private static void assertChained(int firstInput) {
        int input = firstInput;
        for (int[] draw : RecordingGLES20.draws) {
            assertEquals("each pass reads what the one before drew", input, draw[1]);
            input = draw[2];
        }
    }

    @Test
    public void textureFrameRunsThroughTwoFiltersInOrderAndSizeChangesRecreateFramebuffers() {
        GLImageBeautyBrightFilter bright = new GLImageBeautyBrightFilter(context);
        GLImageBeautyTenderFilter tender = new GLImageBeautyTenderFilter(context);
        bright.setBright(100);
        tender.setSkinTenderness(1);
        MHGPUImageTextureInput input = new MHGPUImageTextureInput(context);
        MHGPUImageTextureOutput output = new MHGPUImageTextureOutput(context);
        input.addTarget(bright);
        bright.addTarget(tender);
        tender.addTarget(output);

        // The output's target is set before processing so the last pass knows where to draw.
        output.setOutputWithBGRATexture(CALLER_TEXTURE, 640, 480);
        input.processWithBGRATexture(CALLER_TEXTURE, 640, 480);
        // Four draws: the input pass, bright, tender and the output pass.
        assertEquals(4, RecordingGLES20.draws.size());
        assertChained(CALLER_TEXTURE);
        assertEquals(CALLER_TEXTURE, RecordingGLES20.draws.get(3)[2]);
        assertEquals(CALLER_TEXTURE, output.getTextureId());
        assertEquals(2, RecordingGLES20.uniforms.size());
        // Bright 100 is sent as 0.3, and tender 1 as a value that starts with 0.35.
        assertEquals(bright.filterProgram.program + " bright=0.3", RecordingGLES20.uniforms.get(0));
        assertTrue(RecordingGLES20.uniforms.get(1).startsWith(tender.filterProgram.program + " tender=0.35"));
        int[] tenderDraw = RecordingGLES20.draws.get(2);
        // The tender pass renders at the full 640x480 input size.
        assertArrayEquals(new int[]{640, 480}, new int[]{tenderDraw[3], tenderDraw[4]});

        RecordingGLES20.draws.clear();
        output.setOutputWithBGRATexture(CALLER_TEXTURE, 320, 240);
        input.processWithBGRATexture(CALLER_TEXTURE, 320, 240);
        assertChained(CALLER_TEXTURE);
        int[] resized = RecordingGLES20.draws.get(2);
        // A size change must bring a new framebuffer texture at the new size instead of reusing
        // the 640x480 one.
        assertTrue("a new framebuffer texture", resized[2] != tenderDraw[2]);
        assertArrayEquals(new int[]{320, 240}, new int[]{resized[3], resized[4]});

        // With textureSize the result goes to a texture of the output's own, the caller's is only read.
        output.setOutputWithBGRATexture(CALLER_TEXTURE, 320, 240, true);
        input.processWithBGRATexture(CALLER_TEXTURE, 320, 240);
        assertTrue(output.getTextureId() != CALLER_TEXTURE);
    }

    @Test
    public void leftAndRightRotationsUndoEachOtherAndSwapTheFrameSize() {
        float[] none = MHGPUImageConstants.textureCoordinatesForRotation(MHGPUImageRotationMode.kMHGPUImageNoRotation);
        float[] left = MHGPUImageConstants.textureCoordinatesForRotation(MHGPUImageRotationMode.kMHGPUImageRotateLeft);
        float[] right = MHGPUImageConstants.textureCoordinatesForRotation(MHGPUImageRotationMode.kMHGPUImageRotateRight);
        // Checks that a right rotation followed by a left one brings each corner back to itself.
        for (int k = 0; k < 4; k++) {
            // corner k samples right[k]; the corner at right[k] samples left[j]: it must be corner k again
            for (int j = 0; j < 4; j++) {
                // none[2j], none[2j+1] is corner j, so a match means right sends corner k to the
                // coordinates of corner j.
                if (none[2 * j] == right[2 * k] && none[2 * j + 1] == right[2 * k + 1]) {
                    assertEquals(none[2 * k], left[2 * j], 0f);
                    assertEquals(none[2 * k + 1], left[2 * j + 1], 0f);
                }
            }
        }

        MHGPUImageTextureInput input = new MHGPUImageTextureInput(context);
        MHGPUImageFilter filter = new MHGPUImageFilter(context);
        MHGPUImageTextureOutput output = new MHGPUImageTextureOutput(context);
        input.setRotateMode(MHGPUImageRotationMode.kMHGPUImageRotateLeft);
        output.setRotateMode(MHGPUImageRotationMode.kMHGPUImageRotateRight);
        input.addTarget(filter);
        filter.addTarget(output);
        output.setOutputWithBGRATexture(CALLER_TEXTURE, 640, 480);
        input.processWithBGRATexture(CALLER_TEXTURE, 640, 480);
        // A left rotation at the input swaps width and height, so the filter receives 480x640.
        assertEquals(480, filter.inputWidth);
        assertEquals(640, filter.inputHeight);
        // The output's right rotation undoes the left one, and the output pass still writes into
        // the caller's texture.
        assertEquals(CALLER_TEXTURE, RecordingGLES20.draws.get(2)[2]);
    }

    @Test
    public void gaussianBlurPassesUseOffsetsOfTheInputSizeAndHandOnTheSecondPass() {
        String v = MHGPUImageFilter.kMHGPUImageVertexShaderString;
        String f = MHGPUImageFilter.kMHGPUImagePassthroughFragmentShaderString;
        // Both passes use the plain vertex shader and the passthrough fragment shader, so the test
        // sees only the offsets.
        GPUImageGaussianBlurFilter blur = new GPUImageGaussianBlurFilter(context, v, f, v, f);
        MHGPUImageTextureOutput output = new MHGPUImageTextureOutput(context);
        blur.addTarget(output);
        for (int[] size : new int[][]{{640, 480}, {320, 240}}) {
            RecordingGLES20.uniforms.clear();
            RecordingGLES20.draws.clear();
            output.setOutputWithBGRATexture(CALLER_TEXTURE, size[0], size[1]);
            blur.setInputSize(size[0], size[1]);
            // The input framebuffer carries texture 5, so the first pass must read 5.
            blur.setInputFramebuffer(new MHGPUImageFramebuffer(size[0], size[1], 5));
            blur.newFrameReady();
            // Two blur passes plus the output pass, which reads what the second pass wrote.
            assertEquals(3, RecordingGLES20.draws.size());
            assertChained(5);
            int first = RecordingGLES20.draws.get(0)[0];
            int second = RecordingGLES20.draws.get(1)[0];
            // The first pass steps one texel down, 1/height (1/480 at 640x480), and the second one
            // texel across, 1/width (1/640).
            assertTrue(RecordingGLES20.uniforms.containsAll(Arrays.asList(
                    first + " texelWidthOffset=0.0", first + " texelHeightOffset=" + (1f / size[1]),
                    second + " texelWidthOffset=" + (1f / size[0]), second + " texelHeightOffset=0.0",
                    first + " distanceNormalizationFactor=0.0", second + " distanceNormalizationFactor=0.0")));
        }
        blur.destroy();
        // destroy must delete both pass programs, taken from the draws of the last size.
        assertTrue(RecordingGLES20.deletedPrograms.containsAll(Arrays.asList(RecordingGLES20.draws.get(0)[0], RecordingGLES20.draws.get(1)[0])));
    }

    @Test
    public void i420PlanesAreUploadedAndReadBackAtTheirPlaceInTheArray() {
        // An 8x4 I420 frame: 32 Y bytes, then 4x2 = 8 U and 8 V bytes, 48 in all, each set to its
        // own index.
        byte[] data = new byte[8 * 4 * 3 / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        MHGPUImageI420DataInput input = new MHGPUImageI420DataInput(context);
        MHGPUImageI420DataOutput output = new MHGPUImageI420DataOutput(context);
        input.addTarget(output);
        byte[] result = new byte[data.length];
        output.setOutputWithYUVData(result, 8, 4, 8);
        input.processWithYUV(data, 8, 4, 8);

        // Each plane is uploaded from its own offset: Y from 0 to 32, U from 32 to 40, V from 40
        // to 48.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 32), RecordingGLES20.uploads.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 32, 40), RecordingGLES20.uploads.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 48), RecordingGLES20.uploads.get(2));
        // Y packs four samples a pixel (2x4), U and V 4x2 samples each (1x2).
        assertArrayEquals(new int[]{2, 4}, RecordingGLES20.reads.get(0));
        assertArrayEquals(new int[]{1, 2}, RecordingGLES20.reads.get(1));
        byte[] expected = new byte[48];
        Arrays.fill(expected, 0, 32, (byte) 1);
        Arrays.fill(expected, 32, 40, (byte) 2);
        Arrays.fill(expected, 40, 48, (byte) 3);
        // The read-back gives each plane its own value (1, 2, 3), so this shows each plane landing
        // at its offset in result.
        assertArrayEquals(expected, result);
    }

    @Test
    public void whiteFilterLoadsItsAssetsAndTheLookupIsIdentity() throws IOException {
        GLImageBeautyWhiteFilter white = new GLImageBeautyWhiteFilter(context, RuntimeEnvironment.getApplication());
        // gray.png must load from the test assets as a texture id above 0.
        assertTrue(OpenGLUtils.createTextureFromAssets(RuntimeEnvironment.getApplication(), "texture/gray.png") > 0);
        white.setSkinWhiting(1);
        white.setInputSize(64, 64);
        white.setInputFramebuffer(new MHGPUImageFramebuffer(64, 64, 5));
        white.newFrameReady();
        // Whiting 1 is sent as white=0.5.
        assertTrue(RecordingGLES20.uniforms.contains(white.filterProgram.program + " white=0.5"));

        Bitmap lookup = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("texture/lookup.png"));
        assertEquals(512, lookup.getWidth());
        // tile 17 (blue 17/63) at column 1, row 2 of that tile
        assertEquals(0xff040845, lookup.getPixel(65, 130));
        // The far corner is pure white, as in the last entry of an identity lookup.
        assertEquals(0xffffffff, lookup.getPixel(511, 511));
    }
}
