/*
 * Checks UI helpers under Robolectric against the app's own resources. FilterUtils must turn a
 * filter name into its drawable's bitmap, or into null for an unknown name. WaterAlignEnum must
 * look its constants up by value and give their label strings. ToastUtil must suppress a repeated
 * text and show its custom-view variant with the given message.
 */
package com.tormeria.phonebeautyui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.jaltavio.txlive.R;
import com.tormeria.phonebeautyui.ui.enums.WaterAlignEnum;
import com.tormeria.phonebeautyui.ui.util.FilterUtils;
import com.tormeria.phonebeautyui.ui.util.ToastUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneBeautyUiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filterNameGivesItsBitmapAndUnknownNameGivesNull() {
        Bitmap bitmap = FilterUtils.getFilter(context, "清新");
        assertNotNull(bitmap);
        Bitmap expected = BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_qingxin);
        // Only the top-left pixel is compared, which is enough to tell this drawable from another
        // filter's.
        assertEquals(expected.getPixel(0, 0), bitmap.getPixel(0, 0));
        Bitmap other = FilterUtils.getFilter(context, "西柚");
        // A different name must give a different first pixel, so getFilter cannot be returning one
        // bitmap for every name.
        assertEquals(false, other.getPixel(0, 0) == bitmap.getPixel(0, 0));
        assertNull(FilterUtils.getFilter(context, "none"));
    }

    @Test
    public void waterAlignFindsValuesAndLabels() {
        for (WaterAlignEnum align : WaterAlignEnum.values()) {
            assertEquals(align, WaterAlignEnum.getValue(align.getValue()));
        }
        // 9 is expected to match no constant and so give null.
        assertNull(WaterAlignEnum.getValue(9));
        assertEquals(context.getString(R.string.bottom_right), WaterAlignEnum.MHWatermarkAlign_BOTTOM_RIGHT.getString(context));
        // The NULL constant is expected to carry the top-left label.
        assertEquals(context.getString(R.string.top_left), WaterAlignEnum.MHWatermarkAlign_NULL.getString(context));
    }

    @Test
    public void toastDropsTheSameTextWithinTwoSeconds() {
        ToastUtil.show(context, "first");
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        // Later counts are taken relative to this one, so the checks hold however many toasts were
        // shown before.
        int shown = ShadowToast.shownToastCount();
        ToastUtil.show(context, "first");
        assertEquals(shown, ShadowToast.shownToastCount());
        ToastUtil.show(context, "second");
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        // An int argument of 0 must show nothing.
        ToastUtil.show(context, 0);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void showBuckShowsTheCustomViewWithTheText() {
        ToastUtil.show(context, "plain");
        ToastUtil.show_buck(context, "custom");
        Toast toast = ShadowToast.getLatestToast();
        // The custom view must hold a TextView with the id android.R.id.message; otherwise
        // findViewById gives null and the test fails.
        TextView message = toast.getView().findViewById(android.R.id.message);
        assertEquals("custom", message.getText().toString());
    }
}
