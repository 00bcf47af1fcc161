/*
 * Drives MHRender from end to end under Robolectric, with a GLES20 shadow that logs uniform sets,
 * vertex pointers and draws by name so each frame's shader inputs can be read as strings. setUp
 * starts the core and copies the example stickers and colour filters into the resource folders the
 * render loads them from by name. Each test changes render settings, runs a frame on texture 3,
 * and checks the private filter chain (read by reflection), the number of draws, or uniform
 * values. Sticker frame timing and the frame index files are tested directly on StickerLoader and
 * the resource codecs.
 */
package com.tormeria.beautylibrary.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Pair;

import com.facegl.Face;
import com.tormeria.beautylibrary.example.BeautyLibraryExample;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceCodec;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceIndexCodec;
import com.tormeria.beautylibrary.filter.glfilter.stickers.bean.DynamicStickerData;
import com.tormeria.beautylibrary.manager.MHCore;
import com.tormeria.beautylibrary.render.filter.StickerLoader;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MHRenderTest.RecordingGLES20.class)
public class MHRenderTest {
    /**
     * The example's frame size, used for every frame in these tests.
     */
    private static final int W = BeautyLibraryExample.WIDTH, H = BeautyLibraryExample.HEIGHT;
    private static final String[] TITLES = {"无", "灵魂出窍", "抖动", "闪白", "毛刺"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One face from the example landmarks; newRender passes it twice, so the render sees two
     * faces.
     */
    private final Face face = new Face(BeautyLibraryExample.LANDMARKS);

    /** Names uniforms by their name and records uniform values and draws. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static final Map<String, Integer> locations = new HashMap<>();
        static final List<String> names = new ArrayList<>();
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static int glGetUniformLocation(int program, String name) {
            if (!locations.containsKey(name)) {
                names.add(name);
                // Locations start at 1 in first-seen order, which is why names are read back at
                // location - 1.
                locations.put(name, names.size());
            }
            return locations.get(name);
        }

        @Implementation
        protected static void glUniform1i(int location, int value) {
            calls.add(names.get(location - 1) + "=" + value);
        }

        @Implementation
        protected static void glUniform1f(int location, float value) {
            calls.add(names.get(location - 1) + "=" + value);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer vertices) {
            // Logs the first float of the vertex buffer, the x of the first vertex, which shows
            // where a quad is placed.
            calls.add("left=" + ((FloatBuffer) vertices).get(0));
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw");
        }
    }

    @Before
    public void setUp() throws Exception {
        MHCore.getInstance().init(context, "test-key");
        // The render finds stickers and colour filters by folder name in these directories, so the
        // examples are copied in before any render is made.
        BeautyLibraryExample.copy(Paths.get("examples/stickers"), new File(ResourceHelper.getStickerResourceDirectory(context)).toPath());
        BeautyLibraryExample.copy(Paths.get("examples/colors"), new File(ResourceHelper.getColorFilterResourceDirectory(context)).toPath());
    }

    private MHRender newRender() {
        MHRender render = new MHRender();
        render.init(context, false);
        render.setFaceList(Arrays.asList(face, face));
        return render;
    }

    private List<String> frame(MHRender render) {
        RecordingGLES20.calls.clear();
        // calls is static and shared, so a copy is returned that the next clear leaves untouched.
        render.processWithTexture(3, W, H);
        return new ArrayList<>(RecordingGLES20.calls);
    }

    private static List<String> chain(MHRender render) throws Exception {
        // filterChainArray is private, so it is read by reflection; simple class names are enough
        // to check the chain order.
        Field field = MHRender.class.getDeclaredField("filterChainArray");
        field.setAccessible(true);
        List<String> names = new ArrayList<>();
        for (Object filter : (List<?>) field.get(render)) {
            names.add(filter.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void chainFollowsItsOrderAndModesAndHoldsTheColourFilterByName() throws Exception {
        MHRender render = newRender();
        frame(render);
        List<String> middle = Arrays.asList("GLImageFaceLiftFilter", "GLImageLookupFilter", "GLImageStickerFilter",
                "GLImageJitterFilter", "GLImageDistortFilter", "GLImageWatermarkFilter", "GLImageCustomWatermarkFilter",
                "GLImageBeautyBrightFilter");
        assertEquals(middle, chain(render));

        // Mirror adds a horizontal flip at both ends, and setCustomFilter puts the white, smooth
        // and tender filters right after the first flip; the middle stays the same.
        render.setMirror(true);
        render.setCustomFilter(true);
        frame(render);
        List<String> expected = new ArrayList<>(Arrays.asList("GLImageHorizontalFlipFilter", "GLImageBeautyWhiteFilter",
                "GLImageBeautySmoothFilter", "GLImageBeautyTenderFilter"));
        expected.addAll(middle);
        expected.add("GLImageHorizontalFlipFilter");
        assertEquals(expected, chain(render));

        render.changeDynamicFilter("sepia");
        frame(render);
        // The named colour filter goes in just before the lookup filter.
        expected.add(expected.indexOf("GLImageLookupFilter"), "GLImageColorFilter_2");
        assertEquals(expected, chain(render));

        // An unknown name removes the colour filter instead of keeping the previous one.
        render.changeDynamicFilter("no such filter");
        frame(render);
        expected.remove("GLImageColorFilter_2");
        assertEquals(expected, chain(render));

        // set up again after destroy, the render wires its new input and drops the destroyed colour filter
        render.changeDynamicFilter("sepia");
        frame(render);
        render.destroy();
        render.init(context, false);
        assertTrue(frame(render).contains("draw"));
        // Mirror and custom settings outlast destroy and init: both flips and the three skin
        // filters are still expected.
        assertEquals(expected, chain(render));
        render.destroy();
    }

    @Test
    public void stickerByNameAndWatermarksDrawOverTheFrame() {
        MHRender render = newRender();
        // With two faces allowed, the plain draw count is the baseline for the sticker and
        // watermark counts below.
        render.setMaxFace(2);
        int plain = Collections.frequency(frame(render), "draw");
        // ears on one face (its maxCount is 1) and the static frame part
        render.setSticker("cat_ears");
        assertEquals(plain + 2, Collections.frequency(frame(render), "draw"));
        // An unknown sticker name clears the sticker, so the count falls back to plain.
        render.setSticker("no such sticker");
        assertEquals(plain, Collections.frequency(frame(render), "draw"));

        Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        render.setWatermark(mark, 0);
        // With position 0 the watermark adds no draw.
        assertEquals(plain, Collections.frequency(frame(render), "draw"));
        render.setWatermark(mark, 4);
        render.setCustomWatermark(mark, 2);
        // Position 4 and the custom watermark at 2 each add one draw.
        assertEquals(plain + 2, Collections.frequency(frame(render), "draw"));
        // the corner's new rect, from x 0.25, moves the watermark already shown there
        render.setWatermarkBottomRightRect(new GLImageWatermarkFilter.CGRect(0.25f, 0.25f, 0.5f, 0.5f));
        // The log keeps the first vertex x, and -0.5 matches x 0.25 taken from 0..1 to -1..1 (2 ×
        // 0.25 − 1).
        assertTrue(frame(render).contains("left=-0.5"));
        render.destroy();
    }

    @Test
    public void levelsFacesLookupAndEffectsReachTheirShaders() {
        MHRender render = newRender();
        List<String> calls = frame(render);
        // face lift, then distort: no level and no effect warp nothing
        assertEquals(Arrays.asList("warpCount=0", "warpCount=0"), only(calls, "warpCount"));
        assertTrue(calls.contains("intensity=0.0"));
        assertTrue(calls.contains("effect=0"));

        render.setBigEye(50);
        render.setMaxFace(1);
        render.setFilter(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A filter intensity of 80 reaches the shader as 0.8.
        render.setFilterIntensity(80);
        // The effect is picked by the index of its title in TITLES: index 3, which is sent as
        // effect=3.
        render.setSpeciallyEffect("闪白", TITLES);
        render.setDistortionEffect("抖动", TITLES);
        calls = frame(render);
        // With a big-eye level and one face, the face lift and the distort filter each send
        // warpCount 2.
        assertEquals(Arrays.asList("warpCount=2", "warpCount=2"), only(calls, "warpCount"));
        assertTrue(calls.contains("intensity=0.8"));
        assertTrue(calls.contains("effect=3"));

        // Two faces double the face lift count to 4, an unknown effect title falls back to effect
        // 0, and the distortion picked at index 5 of a new title list sends warpCount 0.
        render.setMaxFace(2);
        render.setSpeciallyEffect("no such effect", TITLES);
        render.setDistortionEffect("毛刺", new String[]{"无", "a", "b", "c", "d", "毛刺"});
        calls = frame(render);
        assertEquals(Arrays.asList("warpCount=4", "warpCount=0"), only(calls, "warpCount"));
        assertTrue(calls.contains("effect=0"));
        render.destroy();
    }

    /**
     * Keeps, in call order, only the calls that set the named uniform.
     */
    private static List<String> only(List<String> calls, String name) {
        List<String> result = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(name + "=")) {
                result.add(call);
            }
        }
        return result;
    }

    @Test
    public void stickerLoaderAdvancesLoopsAndHidesFramesByTime() throws Exception {
        // mFrameIndex is private, so it is read by reflection; each run uses 2 frames over 400 ms,
        // once looping and once not.
        Field index = StickerLoader.class.getDeclaredField("mFrameIndex");
        index.setAccessible(true);
        for (boolean looping : new boolean[]{true, false}) {
            DynamicStickerData data = new DynamicStickerData();
            data.stickerName = "ears";
            data.frames = 2;
            data.duration = 400;
            data.stickerLooping = looping;
            StickerLoader loader = new StickerLoader(null, null, data, "examples/stickers/cat_ears/ears");
            loader.updateStickerTexture();
            // Without a face no frame is chosen, so the texture is -1.
            assertEquals(-1, loader.getStickerTexture());
            loader.setHasFace(true);
            loader.updateStickerTexture();
            assertEquals(0, index.get(loader));
            // Real time passes here: 500 ms later the loader has moved on to frame 1.
            Thread.sleep(500);
            loader.updateStickerTexture();
            assertEquals(1, index.get(loader));
            assertNotEquals(-1, loader.getStickerTexture());
            Thread.sleep(400);
            loader.updateStickerTexture();
            // After another 400 ms a looping sticker wraps to frame 0, while a non-looping one
            // ends at index -1 and its texture is hidden.
            assertEquals(looping ? 0 : -1, index.get(loader));
            assertEquals(looping, loader.getStickerTexture() != -1);
        }
    }

    @Test
    public void frameIndexFileGivesEachFramesPng() throws Exception {
        String folder = "examples/stickers/cat_ears/frame";
        // getResourceFile returns the .idx/.dat pair found in the folder; the ears folder has
        // none, so it gives null.
        Pair<String, String> files = ResourceCodec.getResourceFile(folder);
        assertEquals("frame.idx", files.first);
        assertEquals("frame.dat", files.second);
        assertNull(ResourceCodec.getResourceFile("examples/stickers/cat_ears/ears"));
        ResourceIndexCodec codec = new ResourceIndexCodec(folder + "/frame.idx", folder + "/frame.dat");
        codec.init();
        // frame 0 is green, frame 1 blue
        int first = codec.loadResource(0).getPixel(1, 1), second = codec.loadResource(1).getPixel(1, 1);
        assertTrue(Color.green(first) > Color.blue(first) && Color.blue(second) > Color.green(second));
        // Only two frames are indexed, so asking for index 2 gives null.
        assertNull(codec.loadResource(2));
    }
}
