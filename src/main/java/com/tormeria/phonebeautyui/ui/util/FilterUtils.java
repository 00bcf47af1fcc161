/*
 * Turns a filter's display name into its lookup bitmap by matching the name against a fixed set of
 * literal strings and decoding the bundled drawable that belongs to it. Each call decodes the
 * image again from resources, with no caching, so each call returns a new Bitmap and the caller
 * decides how long to keep it. A name outside the set gives null rather than an error, so callers
 * must check the result before use.
 */
package com.tormeria.phonebeautyui.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltavio.txlive.R;

public class FilterUtils {

    /**
     * The name must match one of the case labels exactly, character for character; no trimming or
     * case folding is applied. The Context is used only to reach its Resources.
     */
    public static Bitmap getFilter(Context context, String mhFilterName){
        Bitmap bitmap = null;
        Resources resources = context.getResources();
        // A switch on a String calls hashCode on it, so a null name throws NullPointerException
        // here rather than reaching the default branch.
        switch (mhFilterName) {
            case "清新":
                // BitmapFactory.decodeResource returns null if the resource cannot be decoded, so
                // even a matched name can give a null result.
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_qingxin);
                break;
            case "唯美":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_weimei);
                break;
            case "粉嫩":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_fennen);
                break;
            case "日系":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_rixi);
                break;
            case "初心":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_chuxin);
                break;
            case "日杂":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_riza);
                break;
            case "清凉":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_qingliang);
                break;
            case "蜜桃粉":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_mitaofen);
                break;
            case "美味":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_meiwei);
                break;
            case "初恋":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_chulian);
                break;
            case "奶茶":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_naicha);
                break;
            case "单色":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_danse);
                break;
            case "浪漫":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_langman);
                break;
            case "反差色":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_fanchase);
                break;
            case "拍立得":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_pailide);
                break;
            case "琥珀":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_hupo);
                break;
            case "城市":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_chengshi);
                break;
            case "蓝调":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_landiao);
                break;
            case "怀旧":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_huaijiu);
                break;
            case "乌托邦":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_wutuobang);
                break;
            case "西柚":
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_xiyou);
                break;
            // An unmatched name leaves bitmap at its initial null, which is what the method then
            // returns.
            default:
        }
        return bitmap;
    }
}
