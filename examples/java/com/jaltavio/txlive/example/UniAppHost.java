/*
 * Replays a script of page calls against the live-room module and view inside a Robolectric
 * activity, and prints each call and each answer. run builds the activity, makes a TXLiveRoomView
 * its content and gives the module a WXSDKInstance over that activity. It then reads the calls
 * file line by line: an idle step advances the main looper, and any other line is dispatched by
 * call. call finds the method by reflection, fills its parameters from the JSON arguments and from
 * injected objects, and prints any return value. At the end the view is detached and the looper
 * drained again.
 */
package com.jaltavio.txlive.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jaltavio.txlive.room.TXLiveRoomModule;
import com.jaltavio.txlive.room.TXLiveRoomView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The uni-app host's part, for a page's calls read from a file (system property "calls"): one JSON array a line,
 * ["module"|"view", "method", args...]; "#" lines are comments; ["idle", ms] lets time pass. Each JSCallback
 * parameter gets a callback that prints what JS would receive, each Context parameter the activity, each Bitmap
 * parameter the drawable its argument names.
 * Run: mvn -q test -Dtest=UniAppHost -Dcalls=examples/anchor.calls
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        // Sends Android Log output to stdout, so the plugin's own logging appears between the call
        // trace lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TXLiveRoomModule module = new TXLiveRoomModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        TXLiveRoomView view = new TXLiveRoomView(activity);
        activity.setContentView(view);

        // Falls back to the anchor script when no -Dcalls property is given.
        String file = System.getProperty("calls", "examples/anchor.calls");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            // The line is trimmed before both checks, so indented comments and whitespace-only
            // lines are skipped too.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            // Each remaining line must be one complete JSON array. Element 0 chooses between idle,
            // module and view.
            JSONArray call = JSON.parseArray(line);
            if ("idle".equals(call.getString(0))) {
                System.out.println("-- idle " + call.getLong(1) + " ms");
                // Runs the tasks that fall due within that time. For example, ["idle", 500] runs
                // anything posted with a delay of up to 500 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(call.getLong(1)));
                continue;
            }
            // Any first element other than "module" goes to the view, so a mistyped target
            // surfaces as "no method ... on TXLiveRoomView".
            Object target = "module".equals(call.getString(0)) ? module : view;
            // subList(2, size) keeps only the arguments. For ["module", "init", {...}], args is
            // [{...}].
            call(target, call.getString(1), call.subList(2, call.size()), activity);
            // Drains work posted to the main thread, so the callbacks triggered by this call print
            // before the next line runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("-- the page closes");
        ((ViewGroup) view.getParent()).removeView(view);
        // Runs the work that removing the view posted, such as detach handling, before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Dispatches one scripted call. Parameters that take no script argument are injected, and the
     * others consume args in order.
     */
    private static void call(Object target, String name, java.util.List<Object> args, Context context) throws Exception {
        Method method = null;
        // When several methods share the name, the last match wins, and getMethods gives no
        // guaranteed order, so overloads are ambiguous.
        for (Method m : target.getClass().getMethods()) {
            // Every public view method is callable, but a module method only if it carries
            // @JSMethod, as the page's JS would see it.
            if (m.getName().equals(name) && (target instanceof TXLiveRoomView || m.isAnnotationPresent(JSMethod.class))) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + name + " for JS on " + target.getClass().getSimpleName());
        }
        System.out.println("-> " + name + " " + JSON.toJSONString(args));
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        // next advances only for parameters that read an argument. For (String, JSCallback) with
        // args ["r1"], values become ["r1", printer].
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSCallback.class) {
                values[i] = printer(name);
            } else if (types[i] == Context.class) {
                values[i] = context;
            } else if (types[i] == Bitmap.class) {
                // A Bitmap parameter takes a drawable name, looked up in the com.jaltavio.txlive
                // package resources.
                String drawable = (String) args.get(next++);
                values[i] = BitmapFactory.decodeResource(context.getResources(),
                        context.getResources().getIdentifier(drawable, "drawable", "com.jaltavio.txlive"));
            } else {
                // If the script gives fewer arguments than the method needs, args.get throws here.
                Object arg = args.get(next++);
                // A String parameter given a non-string argument receives its JSON text. Every
                // other value is converted through a JSON round trip, for example 3 into an int or
                // an object into a bean.
                values[i] = types[i] == String.class && !(arg instanceof String) ? JSON.toJSONString(arg)
                        : JSON.parseObject(JSON.toJSONString(arg), types[i]);
            }
        }
        // An exception thrown inside the method arrives wrapped in InvocationTargetException and
        // ends the run.
        Object result = method.invoke(target, values);
        // Void methods print only the "->" line. Their answers, if any, come through the
        // callbacks.
        if (method.getReturnType() != void.class) {
            System.out.println("<- " + name + " returns " + JSON.toJSONString(result));
        }
    }

    /**
     * Each callback prints lines labelled with the method name. A keep-alive answer is marked as
     * such, so one-shot replies and event streams can be told apart in the output.
     */
    private static JSCallback printer(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("<- " + name + ": " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("<- " + name + " (keep-alive): " + JSON.toJSONString(data));
            }
        };
    }
}
