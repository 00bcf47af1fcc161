/*
 * Drives the beauty SDK as a host app would under Robolectric, in a fixed order. First the licence
 * check: a receiver is registered, MHCore is initialised and the main looper is polled until the
 * verify broadcast answers or time runs out. Next, sample resources are copied into the folders
 * ResourceHelper creates under the application's files directory, so the sticker and colour filter
 * can later be chosen by folder name. A render is then initialised, given every effect and a face,
 * run over plain, own-texture and rotated frames, and destroyed. Two further renders exercise
 * processWithTexture2 and YUV input.
 */
package com.tormeria.beautylibrary.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facegl.Face;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.manager.MHCore;
import com.tormeria.beautylibrary.manager.VerifyManager;
import com.tormeria.beautylibrary.render.MHRender;
import com.tormeria.beautylibrary.render.filter.water.GLImageWatermarkFilter;
import com.tormeria.beautylibrary.render.filter.water.custom.GLImageCustomWatermarkFilter;
import com.tormeria.beautylibrary.render.gpuImage.MHGPUImageConstants;
import com.tormeria.phonebeautyui.ui.util.FilterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

/**
 * The beauty SDK as a host app uses it, under Robolectric (GL draws nothing here, so no pixels are
 * computed): mvn -q test -Dtest=BeautyLibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyLibraryExample {
    /**
     * The frame size used for each process call and for the YUV buffer.
     */
    public static final int WIDTH = 64, HEIGHT = 96;

    /** One face in a 64 x 96 frame, in the Face stand-in's landmark order. */
    public static final float[] LANDMARKS = {22, 40, 42, 40, 17, 40, 27, 40, 37, 40, 47, 40, 22, 34, 42, 34, 32, 40,
            32, 52, 28, 53, 36, 53, 25, 61, 39, 61, 32, 72, 16, 58, 48, 58, 32, 24};

    @Test
    public void run() throws Exception {
        // The licence check and the resource folders both derive from this application context.
        Context context = RuntimeEnvironment.getApplication();

        // Licence: the server is not reachable here, so the check ends refused.
        final String[] result = new String[1];
        // The receiver is registered before init, so the answer broadcast has a receiver when it
        // is sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A one-element array serves as the result holder, because the anonymous receiver
                // can only capture effectively final locals.
                result[0] = intent.getStringExtra("sdkauth_result");
            }
        }, new IntentFilter("com.tormeria.phonebeauty.verify"));
        MHCore.getInstance().init(context, "example-key");
        // Polls at most 200 times, sleeping 25 ms each, so about 5 s. LocalBroadcastManager
        // delivers through the main looper, so each pass idles the looper. On timeout result[0]
        // stays null and is printed as null.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        System.out.println("licence broadcast sdkauth_result=" + result[0] + ", access=" + VerifyManager.getInstance().isAccess());

        // The sample sticker and colour filter, as a download would leave them.
        copy(Paths.get("examples/stickers"), new File(ResourceHelper.getStickerResourceDirectory(context)).toPath());
        copy(Paths.get("examples/colors"), new File(ResourceHelper.getColorFilterResourceDirectory(context)).toPath());

        MHRender render = new MHRender();
        render.setFps(30);
        // The render is initialised before any setter or process call.
        render.init(context, false);
        render.setMaxFace(1);
        render.setMirror(true);
        render.setSkinWhiting(5);
        render.setSkinSmooth(6);
        render.setSkinTenderness(3);
        render.setSkinSaturation(4);
        render.setBrightness(60);
        render.setBigEye(40);
        render.setFaceLift(30);
        render.setMouseLift(20);
        render.setNoseLift(20);
        render.setChinLift(10);
        render.setForeheadLift(10);
        render.setLengthenNoseLift(10);
        render.setEyeBrow(10);
        render.setEyeLength(10);
        render.setEyeCorner(10);
        render.setEyeAlat(10);
        render.setFaceShave(10);
        // The filter is looked up by its display name through FilterUtils.
        render.setFilter(FilterUtils.getFilter(context, "清新"));
        render.setFilterIntensity(80);
        // "cat_ears" and "sepia" name folders that the copies above create in the sticker and
        // colour-filter directories.
        render.setSticker("cat_ears");
        render.changeDynamicFilter("sepia");
        // The first argument picks an entry from the name array passed alongside it. The same
        // holds for the distortion effect below.
        render.setSpeciallyEffect("抖动", new String[]{"无", "灵魂出窍", "抖动", "闪白", "毛刺"});
        render.setDistortionEffect("大头", new String[]{"无", "大头", "外星人", "大嘴", "梨脸"});
        Bitmap mark = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        render.setWatermarkTopRightRect(new GLImageWatermarkFilter.CGRect(0.7f, 0.05f, 0.25f, 0.1f));
        render.setWatermark(mark, 2);
        render.setCustomWatermark(mark, 1);
        render.setCustomWatermarkPosition(new GLImageCustomWatermarkFilter.CGRect(0.4f, 0.45f, 0.2f, 0.1f));
        // The landmarks are set before the first frame is processed, so face-dependent effects
        // such as big eye and face lift have a face to act on.
        render.setFaceList(Collections.singletonList(new Face(LANDMARKS)));
        System.out.println("sticker " + render.getTiezhiName());

        // The same input id 7 is passed to each call, so the returned texture ids can be compared
        // across the plain, own-texture and rotated paths.
        System.out.println("processWithTexture -> texture " + render.processWithTexture(7, WIDTH, HEIGHT));
        System.out.println("processWithTexture into its own texture -> texture " + render.processWithTexture(7, WIDTH, HEIGHT, true));
        render.setRotateMode(MHGPUImageConstants.MHGPUImageRotationMode.kMHGPUImageRotateLeft);
        System.out.println("rotated left, processWithTexture -> texture " + render.processWithTexture(7, WIDTH, HEIGHT));
        // Read before destroy, while the render still holds its last frame.
        Bitmap image = render.getCurrentImage(WIDTH, HEIGHT);
        System.out.println("getCurrentImage -> " + image.getWidth() + "x" + image.getHeight());
        render.destroy();
        // Prints isInit after destroy, to show the render's state once it is torn down.
        System.out.println("destroyed, init=" + render.isInit());

        // A render wires its input to its output on its first frame, so each kind of input has a render of its own.
        MHRender second = new MHRender();
        second.init(context, false);
        second.setSkinWhiting(5);
        System.out.println("processWithTexture2 -> texture " + second.processWithTexture2(8, WIDTH, HEIGHT, false));
        second.destroy();
        MHRender yuvRender = new MHRender();
        yuvRender.init(context, false);
        yuvRender.setSkinSmooth(6);
        // I420 holds a full Y plane plus two quarter-size chroma planes, so its size is w*h*3/2:
        // 64*96 = 6144, giving 9216 bytes.
        byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
        // The frame is processed in place, so the buffer keeps its length.
        yuvRender.processWithYUVData(yuv, WIDTH, HEIGHT);
        System.out.println("processWithYUVData -> " + yuv.length + " bytes of I420");
        yuvRender.destroy();
    }

    /**
     * Mirrors a directory tree. Files.walk lists each directory before its entries, so parent
     * folders exist before their files are copied. Files.copy has no REPLACE_EXISTING, so a file
     * already present at the target throws FileAlreadyExistsException.
     */
    public static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // For the root itself, relativize gives an empty path, so target is `to`, which
                // createDirectories accepts even if it already exists.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
