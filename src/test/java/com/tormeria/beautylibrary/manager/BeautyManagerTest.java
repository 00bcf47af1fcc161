/*
 * Exercises the manager layer under Robolectric: the init check and its local broadcast, per-key
 * AES secrets and the signed verify params, calendar-day offsets, sticker download and cancel
 * against a local HTTP server, the on-disk sticker check, and the callback order of a server call.
 * Background work reports on the main looper, so the await helper polls a condition while idling
 * that looper. MHCore, VerifyManager and EncryptManager are reached through getInstance, and a
 * secret is fetched again later by the same key name it was made under.
 */
package com.tormeria.beautylibrary.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.tormeria.beautylibrary.constant.Constants;
import com.tormeria.beautylibrary.filter.glfilter.resource.ResourceHelper;
import com.tormeria.beautylibrary.security.MHSecret;
import com.tormeria.beautylibrary.utils.DateUtils;
import com.tormeria.beautylibrary.utils.DownloadUtil;
import com.tormeria.kalle.simple.SimpleCallback;
import com.tormeria.kalle.simple.SimpleResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautyManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), and idles the main looper each round so
     * callbacks posted there can run; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initEndsRefusedAndBroadcastsIt() throws Exception {
        final List<String> results = new ArrayList<>();
        // init reports its result only by this local broadcast, so the receiver must be registered
        // before init is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getStringExtra("sdkauth_result"));
            }
        }, new IntentFilter("com.tormeria.phonebeauty.verify"));
        MHCore.getInstance().init(context, "init-key");
        await(() -> !results.isEmpty());
        assertEquals("1", results.get(0));
        assertTrue(VerifyManager.getInstance().isVerifyEnd());
        assertFalse(VerifyManager.getInstance().isAccess());
        // Once the check has ended without access, getVer gives "-1".
        assertEquals("-1", MHCore.getInstance().getVer());
    }

    @Test
    public void secretsRoundTripOnePerKeyAndSignTheParams() throws Exception {
        // Both secrets get the same second argument and differ only in key name, yet the cipher
        // from key-two must differ below.
        MHSecret one = EncryptManager.getInstance().creatNewAESEncryption("key-one", "0123456789abcdef", 128).getMHSecret("key-one");
        MHSecret two = EncryptManager.getInstance().creatNewAESEncryption("key-two", "0123456789abcdef", 128).getMHSecret("key-two");
        String cipher = one.encrypt("code=0&type=1");
        assertEquals("code=0&type=1", one.decrypt(cipher));
        // Encryption is deterministic: the same text gives the same cipher again.
        assertEquals(cipher, one.encrypt("code=0&type=1"));
        assertNotEquals(cipher, two.encrypt("code=0&type=1"));
        // Decrypting with the other key's secret may throw a GeneralSecurityException or return
        // other text; either outcome passes.
        try {
            assertNotEquals("code=0&type=1", two.decrypt(cipher));
        } catch (java.security.GeneralSecurityException expected) {
        }
        // a key length AES does not take leaves no secret: text passes through
        assertNull(EncryptManager.getInstance().creatNewAESEncryption("key-bad", "0123456789abcdef", 100).getMHSecret("key-bad"));
        assertEquals("x", EncryptManager.getInstance().encrypt("x"));

        // first call makes the key's secret, the second reuses it; both sign the text before the sign
        for (int i = 0; i < 2; i++) {
            String params = new VerifyParamsManager().getParams(context, "sign-key").toString();
            // lastIndexOf finds the final "&sign=", and at + 6 skips its six characters to reach
            // the cipher; the text before it must decrypt back from that cipher.
            int at = params.lastIndexOf("&sign=");
            assertTrue(params.startsWith("lib_type="));
            assertEquals(params.substring(0, at),
                    EncryptManager.getInstance().getMHSecret("sign-key").decrypt(params.substring(at + 6)));
        }
    }

    @Test
    public void dayOffsetCountsCalendarDays() {
        Calendar calendar = Calendar.getInstance();
        // 23:59 on one day and 00:01 on the next are two minutes apart but still count as one
        // calendar day.
        calendar.set(2024, Calendar.MARCH, 10, 23, 59, 0);
        long late = calendar.getTimeInMillis();
        calendar.set(2024, Calendar.MARCH, 11, 0, 1, 0);
        long early = calendar.getTimeInMillis();
        assertEquals(1, DateUtils.getDayOffset(late, early));
        calendar.set(2024, Calendar.MARCH, 11, 23, 59, 0);
        // From 00:01 to 23:59 on the same day is almost a full day but crosses no date, so the
        // offset is 0.
        assertEquals(0, DateUtils.getDayOffset(early, calendar.getTimeInMillis()));
        // The epoch start lies many days earlier, so the offset is well above 1.
        assertTrue(DateUtils.getDayOffset(0L, early) > 1);
    }

    @Test
    public void downloadSavesTheFileAndReleaseStopsARunningOne() throws Exception {
        final CountDownLatch closed = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, and the cached pool lets the slow handler run
        // beside the others.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ok.zip", exchange -> {
            // A fixed length of 3000 lets the client see where the body ends and report progress
            // 100.
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        server.createContext("/slow.zip", exchange -> {
            // It declares 1000000 bytes but sends 100 every 50 ms, at most 20000 over about 10 s,
            // so the download is still open when release runs; a write to the closed connection
            // throws and counts the latch down.
            exchange.sendResponseHeaders(200, 1000000);
            OutputStream out = exchange.getResponseBody();
            try {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                closed.countDown();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            final Recorder ok = new Recorder();
            StickerDownLoader.downloadSticker("ok.zip", base + "/ok.zip", ok);
            await(() -> ok.file != null);
            // The file is saved in the sticker zip folder under the name passed as the first
            // argument.
            assertEquals(new File(Constants.VIDEO_TIE_ZHI_RESOURCE_ZIP_PATH, "ok.zip"), ok.file);
            assertEquals(3000, ok.file.length());
            assertEquals(Integer.valueOf(100), ok.progress.get(ok.progress.size() - 1));

            final Recorder slow = new Recorder();
            StickerDownLoader.downloadSticker("slow.zip", base + "/slow.zip", slow);
            // Waiting for the first progress report makes sure the download is mid-stream when
            // release is called.
            await(() -> !slow.progress.isEmpty());
            StickerDownLoader.release();
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            final File partial = new File(Constants.VIDEO_TIE_ZHI_RESOURCE_ZIP_PATH, "slow.zip");
            // The cancelled download's partial file has to be deleted.
            await(() -> !partial.exists());
            // One more idle flushes any callback still queued, so the checks below see that a
            // stopped download reports neither success nor failure.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(slow.file);
            assertNull(slow.error);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stickerExistsOnlyWithItsConfig() throws Exception {
        File folder = new File(ResourceHelper.getStickerResourceDirectory(context), "cat");
        assertTrue(folder.mkdirs());
        // A folder without config.json does not count as a present sticker.
        assertFalse(StickerDownLoader.getStickerIsExist(context, "cat"));
        assertTrue(new File(folder, "config.json").createNewFile());
        assertTrue(StickerDownLoader.getStickerIsExist(context, "cat"));
        assertFalse(StickerDownLoader.getStickerIsExist(context, "dog"));
    }

    @Test
    public void serverCallsEndInException() throws Exception {
        // The core is started under another key name; the call's outcome is read only from the
        // callback.
        MHCore.getInstance().init(context, "list-key");
        final List<String> events = new ArrayList<>();
        SimpleCallback<String> callback = new SimpleCallback<String>() {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {
                events.add("response");
            }

            @Override
            public void onException(Exception e) {
                events.add("exception");
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        };
        StickerDownLoader.getNewStickerList("9", callback);
        await(() -> events.contains("end"));
        // onException must come before onEnd, and onResponse must never run.
        assertEquals("[exception, end]", events.toString());
    }

    /**
     * Collects what the download reports; await reads these fields from the test thread.
     */
    private static class Recorder implements DownloadUtil.Callback {
        final List<Integer> progress = new ArrayList<>();
        File file;
        Exception error;

        public void onProgress(int p) {
            progress.add(p);
        }

        public void onSuccess(File f) {
            file = f;
        }

        public void onFailure(Exception e) {
            error = e;
        }
    }
}
