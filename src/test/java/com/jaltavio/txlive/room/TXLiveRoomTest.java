/*
 * Runs the live-room module and view against each other under Robolectric, playing several users
 * in turn. Each login switches the current user on the same module, while rooms, requests and PK
 * state persist between logins. Each call gets a fresh Js collector and then drains the main
 * looper, so posted callbacks arrive before the asserts. Events pushed through the module's
 * listener gather in one shared collector, searched with lastOf. The cases cover login and room
 * checks, co-host requests, PK layout, split-screen playback, teardown on detach, beauty logging
 * and the user signature format.
 */
package com.jaltavio.txlive.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaltavio.txlive.room.utils.GenerateTestUserSig;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// 1080 x 1920 px at density 3, the screen the view's helper comments reckon with
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class TXLiveRoomTest {

    /** Collects what JS would receive, as JSON. */
    static class Js implements JSCallback {
        /**
         * Every payload, oldest first, each held as its own JSONObject.
         */
        final List<JSONObject> got = new ArrayList<>();

        public void invoke(Object data) {
            // Non-object payloads are wrapped as {value: data}, so booleans, strings and lists are
            // read through "value". The serialise-and-parse round trip turns any payload into a
            // plain JSONObject.
            got.add(JSON.parseObject(JSON.toJSONString(data instanceof JSONObject ? data : new JSONObject().fluentPut("value", data))));
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        JSONObject last() {
            return got.get(got.size() - 1);
        }

        /**
         * Searches newest first and throws when no payload has that type, so calling it alone acts
         * as an assertion.
         */
        JSONObject lastOf(String type) {
            for (int i = got.size() - 1; i >= 0; i--) {
                if (type.equals(got.get(i).getString("type"))) return got.get(i);
            }
            throw new AssertionError("no " + type + " in " + got);
        }
    }

    private TXLiveRoomModule module;
    private TXLiveRoomView view;
    private final Js events = new Js();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new TXLiveRoomModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        view = new TXLiveRoomView(activity);
        activity.setContentView(view);
        // Events the module pushes, such as room messages and PK changes, arrive in the shared
        // events collector.
        module.setListener(events);
        // The app id and secret here are the ones the signature test checks against, and mhkey is
        // the beauty key asserted in the first test.
        module.init(JSON.parseObject("{sdkappid:1400000001,secretkey:'secret',licenceURL:'u',licenceKey:'k',mhkey:'m'}"),
                JSON.parseObject("{screenHeight:1920,pixelRatio:3}"));
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Js login(String id) {
        Js js = new Js();
        module.login(new JSONObject().fluentPut("unique_id", id).fluentPut("user_nickname", "name " + id).fluentPut("avatar", id + ".png"), js);
        idle();
        return js;
    }

    private Js call(java.util.function.Consumer<Js> call) {
        Js js = new Js();
        call.accept(js);
        idle();
        return js;
    }

    private int audienceOfFirstRoom() {
        // The audience count of the first listed room, read through a fresh call.
        return call(js -> module.getRoomList(js)).last().getJSONArray("value").getJSONObject(0).getIntValue("audienceCount");
    }

    @Test
    public void loginRoomListCustomInfoAndSpeak() {
        assertEquals("m", com.tormeria.beautylibrary.manager.MHCore.getInstance().getKey());
        // An empty id fails the login, and room and custom-info calls made before a valid login
        // fail too.
        assertEquals(-1, login("").last().getIntValue("code"));
        assertEquals(-1, call(js -> module.createRoom("r1", new JSONObject(), js)).last().getIntValue("code"));
        assertEquals(-1, call(js -> module.getCustomInfo("notice", js)).last().getIntValue("code"));
        assertEquals(0, login("a").last().getIntValue("code"));
        assertEquals("r1", call(js -> module.createRoom("r1", new JSONObject().fluentPut("title", "t"), js)).last().getString("data"));
        // A room id already in use is refused.
        assertEquals(-1, call(js -> module.createRoom("r1", new JSONObject(), js)).last().getIntValue("code"));
        JSONArray rooms = call(js -> module.getRoomList(js)).last().getJSONArray("value");
        assertEquals("r1", rooms.getJSONObject(0).getString("roomID"));
        assertEquals("a", rooms.getJSONObject(0).getString("roomCreator"));

        // setCustomInfo takes no callback, so the looper is drained by hand.
        module.setCustomInfo("notice", "hi");
        idle();
        assertEquals("hi", call(js -> module.getCustomInfo("notice", js)).last().getString("value"));

        module.editLoginUser(new JSONObject().fluentPut("user_nickname", "new name").fluentPut("avatar", "new.png"));
        Js sent = call(js -> module.speak(JSON.parseObject("{msg:'hello',type:'text',cmd:{n:1}}"), js));
        // speak reports success with code 1, not 0, and the message comes back through events as
        // onRecvRoomCustomMsg.
        assertEquals(1, sent.last().getIntValue("code"));
        JSONObject msg = events.lastOf("onRecvRoomCustomMsg").getJSONObject("data");
        assertEquals("hello", msg.getString("message"));
        // The sender details reflect editLoginUser, and the message type travels inside the cmd
        // JSON.
        assertEquals("new name", msg.getString("userName"));
        assertEquals("new.png", msg.getString("userAvatar"));
        assertEquals("text", JSON.parseObject(msg.getString("cmd")).getString("type"));
    }

    @Test
    public void joinRequestIsAcceptedRejectedOrTimesOut() {
        login("b");
        // A user who is in no room cannot join as co-host.
        assertEquals(-1, call(js -> module.joinAnchor(js)).last().get("code"));
        login("a");
        call(js -> module.createRoom("r1", new JSONObject(), js));
        login("b");
        Js request = call(js -> module.requestJoinAnchor(js));
        assertEquals("b", events.lastOf("onRequestJoinAnchor").getJSONObject("data").getJSONObject("anchorInfo").getString("userID"));
        login("a");
        Js answer = call(js -> module.responseJoinAnchor(new JSONObject().fluentPut("userID", "b"), true, js));
        assertEquals(0, answer.last().getIntValue("code"));
        // The accept answer reaches the requester's own callback, not the events collector.
        assertEquals("主播同意连麦", request.last().getString("msg"));
        // Answering a user with no pending request fails.
        assertEquals(-1, call(js -> module.responseJoinAnchor(new JSONObject().fluentPut("userID", "x"), true, js)).last().getIntValue("code"));

        login("b");
        request = call(js -> module.requestJoinAnchor(js));
        login("a");
        call(js -> module.responseJoinAnchor(new JSONObject().fluentPut("userID", "b"), false, js));
        assertEquals("主播拒绝连麦", request.last().getString("msg"));
        login("b");
        request = call(js -> module.requestJoinAnchor(js));
        // Advancing the looper clock ten seconds with no answer makes the request time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("连麦超时", request.last().getString("msg"));

        // joinAnchor reports success as the string code 1, and the entry is announced with
        // onAnchorEnter.
        assertEquals("1", call(js -> module.joinAnchor(js)).last().getString("code"));
        assertEquals("b", events.lastOf("onAnchorEnter").getJSONObject("data").getString("userID"));
        assertEquals(1, call(js -> module.quitJoinAnchor(js)).last().getIntValue("code"));
        // Quitting again fails once b is no longer co-host.
        assertEquals(-1, call(js -> module.quitJoinAnchor(js)).last().getIntValue("code"));
    }

    @Test
    public void enterRoomLayoutFollowsThePk() {
        login("c");
        call(js -> module.createRoom("r2", new JSONObject(), js));
        login("a");
        call(js -> module.createRoom("r1", new JSONObject(), js));
        login("b");
        Js play = call(js -> view.enterRoom("r1", js));
        // Entering a room reports its PK state at once; without a PK the video fills the height.
        assertEquals(false, play.lastOf("onPk").getJSONObject("data").getBoolean("isPk"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.mCloudVideoView.getLayoutParams().height);

        login("c");
        Js pk = call(js -> module.requestRoomPk("{\"userID\":\"a\"}", js));
        login("a");
        call(js -> module.responseRoomPK(new JSONObject().fluentPut("userID", "c"), true, js));
        // The requester learns the accepting anchor's id, and the audience in r1 sees isPk turn
        // true.
        assertEquals("a", pk.last().getJSONObject("data").getString("userID"));
        assertEquals(true, play.lastOf("onPk").getJSONObject("data").getBoolean("isPk"));
        LinearLayout.LayoutParams banded = (LinearLayout.LayoutParams) view.mCloudVideoView.getLayoutParams();
        // During a PK the video sits in a band 891 px high, 432 px (144 dp at density 3) below the
        // top.
        assertEquals(891, banded.height);
        assertEquals(432, banded.topMargin);

        assertEquals(0, call(js -> module.cancelPk(new JSONObject().fluentPut("userID", "c"), js)).last().getIntValue("code"));
        assertEquals(false, play.lastOf("onPk").getJSONObject("data").getBoolean("isPk"));
        // Cancelling when no PK is running fails.
        assertEquals(-1, call(js -> module.cancelPk(new JSONObject().fluentPut("userID", "c"), js)).last().getIntValue("code"));
    }

    @Test
    public void remoteViewSplitsTheScreenAndStopRestoresIt() {
        login("a");
        view.startLocalPreview(true);
        call(js -> module.createRoom("r1", new JSONObject(), js));
        login("b");
        call(js -> module.joinAnchor(js));
        login("a");
        Js play = call(js -> view.startRemoteView(new JSONObject().fluentPut("userID", "b"), js));
        // Playback starts with onBegin before any event.
        assertEquals("onBegin", play.got.get(0).getString("type"));
        assertEquals(720, play.lastOf("onEvent").getJSONObject("data").getJSONObject("param").getIntValue("EVT_PARAM1"));
        // The main video view shrinks to 540 px, half the 1080 px width, and to 963 px high, next
        // to the remote view.
        assertEquals(540, view.mCloudVideoView.getLayoutParams().width);
        assertEquals(963, view.mCloudVideoView.getLayoutParams().height);
        assertEquals(2, view.getChildCount());
        view.stopRemoteView();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.mCloudVideoView.getLayoutParams().width);
        assertEquals(1, view.getChildCount());

        Js publishing = new Js();
        // isPublishing answers with no idle in between, so its callback must run synchronously;
        // the three values are true, then false after the pause, then true after the resume.
        module.isPublishing(publishing);
        module.pausePusher();
        module.isPublishing(publishing);
        module.resumePusher();
        module.isPublishing(publishing);
        assertEquals("[true, false, true]", publishing.got.stream().map(o -> o.get("value")).collect(java.util.stream.Collectors.toList()).toString());
        view.stopLocalPreview();
        // Stopping the preview removes the last child view.
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void coHostAudioEndsInAKickoutAndTheCreatorLeavingClosesTheRoom() {
        login("a");
        view.startLocalPreview(true);
        call(js -> module.createRoom("r1", new JSONObject(), js));
        login("b");
        call(js -> module.joinAnchor(js));
        login("a");
        call(js -> view.startAudienceAudio(new JSONObject().fluentPut("userID", "b"), js));
        assertEquals(2, view.getChildCount());
        // Stopping a co-host's audio removes its view and kicks b out as co-host.
        view.stopAudienceAudio("b");
        idle();
        assertEquals(1, view.getChildCount());
        // lastOf throws if no kick-out event came.
        events.lastOf("onKickoutJoinAnchor");
        assertEquals("b", events.lastOf("onAnchorExit").getJSONObject("data").getString("userID"));
        // closing the page during co-host audio stops it and the preview
        call(js -> view.startAudienceAudio(new JSONObject().fluentPut("userID", "b"), js));
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(0, view.getChildCount());

        // The creator leaving removes the room from the list, and a second exitRoom fails.
        assertEquals(0, call(js -> module.exitRoom(js)).last().getIntValue("code"));
        assertEquals(0, call(js -> module.getRoomList(js)).last().getJSONArray("value").size());
        assertEquals(-1, call(js -> module.exitRoom(js)).last().getIntValue("code"));
    }

    @Test
    public void detachLeavesTheRoomWithoutACallbackAndHelpersScale() {
        login("a");
        call(js -> module.createRoom("r1", new JSONObject(), js));
        login("b");
        call(js -> view.enterRoom("r1", js));
        // a co-host's exitRoom leaves the room and stops its preview
        call(js -> module.joinAnchor(js));
        view.audienceStartLocalPreview(true);
        call(js -> module.quitJoinAnchor(js));
        assertEquals(0, call(js -> view.exitRoom(js)).last().getIntValue("code"));
        assertEquals(0, view.getChildCount());
        // The room's audience count drops to 0, so b has left it.
        assertEquals(0, audienceOfFirstRoom());
        call(js -> view.enterRoom("r1", js));
        assertEquals(1, audienceOfFirstRoom());
        ((ViewGroup) view.getParent()).removeView(view);
        // Detaching the view leaves the room once the looper runs, dropping the count back to 0.
        idle();
        assertEquals(0, audienceOfFirstRoom());

        assertEquals(144, view.rpx2px(view.getContext(), 300));
        // dip2px and px2dip convert at density 3: 144 dp to 432 px and back.
        assertEquals(432, TXLiveRoomView.dip2px(view.getContext(), 144));
        assertEquals(144, TXLiveRoomView.px2dip(view.getContext(), 432));
        assertEquals(69f, view.px2rpx(view.getContext(), 100), 0f);
    }

    @Test
    public void filterAndClearBeautyReachTheBeautyEngineAndTheCameraSwitches() {
        view.setFilter(android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888));
        view.clearBeauty();
        module.switchCamera();
        List<String> logs = new ArrayList<>();
        // The view's beauty and camera calls are checked through log lines under the MLVBLiveRoom
        // tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MLVBLiveRoom")) logs.add(item.msg);
        int filterSet = logs.indexOf("beauty setFilterStrength = 0.5");
        assertTrue(filterSet >= 0);
        // The resets from clearBeauty must come after the filter set by setFilter, whose strength
        // is logged as 0.5; their order among themselves is not checked.
        assertTrue(logs.subList(filterSet, logs.size()).containsAll(java.util.Arrays.asList(
                "beauty setFilter = null", "beauty setFilterStrength = 0.0", "beauty setBeautyLevel = 0.0", "beauty setMotionTmpl = null")));
        // switchCamera logs last, and its first call here lands on the back camera.
        assertEquals("switchCamera: back camera", logs.get(logs.size() - 1));
    }

    @Test
    public void userSigIsAnHmacOfTheUserAppAndTime() throws Exception {
        String sig = GenerateTestUserSig.genTestUserSig("a");
        // Undoes the signature's URL-safe alphabet, where '*', '-' and '_' stand for '+', '/' and
        // '=', and the bytes are then zlib-inflated into JSON.
        byte[] packed = Base64.decode(sig.replace('*', '+').replace('-', '/').replace('_', '='), Base64.NO_WRAP);
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) out.write(buffer, 0, inflater.inflate(buffer));
        JSONObject json = JSON.parseObject(out.toString("UTF-8"));
        assertEquals("a", json.getString("TLS.identifier"));
        assertEquals(1400000001, json.getIntValue("TLS.sdkappid"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed content is the four fields as name:value lines, each ending in a newline, in
        // this fixed order. HMAC-SHA256 keyed with the secret that setUp passes to init must
        // reproduce TLS.sig.
        String content = "TLS.identifier:a\nTLS.sdkappid:1400000001\nTLS.time:" + json.getLong("TLS.time")
                + "\nTLS.expire:" + json.getLong("TLS.expire") + "\n";
        assertEquals(Base64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), json.getString("TLS.sig"));
        assertTrue(json.getLong("TLS.expire") > 0);
    }
}
