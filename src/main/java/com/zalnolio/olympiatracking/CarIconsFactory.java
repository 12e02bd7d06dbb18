/*
 * Builds and caches unit marker images for map and list views. getCacheIndex folds an icon number,
 * a selected flag and a glow code into one integer key, and that key indexes two caches. getIcon
 * decodes the drawable from the normal or selected icon map, optionally tints it, and stores it.
 * getBitmap wraps that same bitmap as a map BitmapDescriptor in its own cache. The other overloads
 * only pull the icon number and glow code out of units and transmissions, using NO_GLOW when there
 * is no transmission.
 */
package com.zalnolio.olympiatracking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.zalnolio.starcomonlineservices.Globals;
import com.zalnolio.starcomonlineservices.StarcomTransmission;
import com.zalnolio.starcomonlineservices.StarcomUnit;

import java.util.List;

public class CarIconsFactory {
    private static final String   TAG = "CarIconsFactory";
    /**
     * Glow code for no transmission colour; getCacheIndex treats it like 0, so both share the
     * plain icon's key.
     */
    public  static final int   NO_GLOW    = -1;
    private static CarIconsFactory mInstance;

    private final SparseArray<Bitmap> mIconsCache = new SparseArray<>();
    /**
     * Same keys as mIconsCache, holding descriptors built from those bitmaps so each bitmap is
     * wrapped once.
     */
    private final SparseArray<BitmapDescriptor> mBitmapCache = new SparseArray<>();

    /**
     * The check repeated inside the lock keeps two threads that both saw null from each creating
     * an instance.
     */
    public static CarIconsFactory getInstance() {
        if (mInstance == null) {
            synchronized(CarIconsFactory.class) {
                if (mInstance == null) {
                    mInstance = new CarIconsFactory();
                }
            }
        }
        return mInstance;
    }

    public Bitmap getIcon(Context context, int unitIcon, int highlightStatus) {
        if (highlightStatus == CarIconsFactory.NO_GLOW) {
            return getIcon(context, unitIcon, false, NO_GLOW);
        } else {
            return getIcon(context, unitIcon, false, highlightStatus);
        }
    }

    public Bitmap getIcon(Context context, int unitIcon, StarcomTransmission transmission) {
        return getIcon(context, unitIcon, false, transmission != null ? transmission.color : NO_GLOW);
    }

    public Bitmap getIcon(Context context, StarcomUnit unit, List<StarcomTransmission> transmissions) {
        // Matches the unit's transmission by type and number; a unit with no match is drawn
        // without glow.
        StarcomTransmission t = Globals.findTransmission(transmissions, unit.unitType, unit.unitNumber);
        return getIcon(context, unit.unitIcon, false, t != null ? t.color : NO_GLOW);
    }

    public Bitmap getIcon(Context context, StarcomUnit unit, StarcomTransmission transmission, boolean selected) {
        return getIcon(context, unit.unitIcon, selected, transmission != null ? transmission.color : NO_GLOW);
    }

    /**
     * Returns a shared cached bitmap that is decoded and tinted once per key, and entries are
     * never removed. Icons missing from the icon maps fall back to the launcher icon.
     */
    public Bitmap getIcon(Context context, int unitIcon, boolean selected, int glowColor) {
        Bitmap result;

        int index = getCacheIndex(unitIcon, selected, glowColor);
        result = mIconsCache.get(index);
        if (result != null) {
            return result;
        }

        int resId;
        if (selected) {
            resId = Olympia.UnitsSelectedIconMap.get(unitIcon, R.drawable.ic_launcher);
        } else {
            resId = Olympia.UnitsIconMap.get(unitIcon, R.drawable.ic_launcher);
        }
        result = BitmapFactory.decodeResource(context.getResources(), resId);

        // Glow codes 1, 2 and 4 each tint with a fixed pair of colours; any other code, NO_GLOW
        // included, keeps the decoded bitmap. Each tint has its own key, so it is cached
        // separately.
        switch(glowColor) {
            case 1:
                result = Globals.highlightImage(result, 0xffFFFF00, 0xffdfdf00, context);
                break;
            case 2:
                result = Globals.highlightImage(result, 0xff222222, 0xff808080, context);
                break;
            case 4:
                result = Globals.highlightImage(result, 0xFFFF2222, 0xFFFF2222, context);
                break;
            default:
                break;
        }

        mIconsCache.put(index, result);
        return result;
    }

    public BitmapDescriptor getBitmap(Context context, StarcomUnit unit, StarcomTransmission transmission, boolean selected) {
        // A null unit is drawn as icon number 0, and a null transmission without glow.
        return getBitmap(context,
                unit != null ? unit.unitIcon : 0,
                selected,
                transmission != null ? transmission.color : NO_GLOW);
    }

    public BitmapDescriptor getBitmap(Context context, int unitIcon, boolean selected, int glowColor) {
        BitmapDescriptor result;

        int index = getCacheIndex(unitIcon, selected, glowColor);
        result = mBitmapCache.get(index);
        if (result != null) {
            return result;
        }

        // Going through getIcon fills the bitmap cache too, so a later getIcon for this key reuses
        // the same bitmap.
        Bitmap b = getIcon(context, unitIcon, selected, glowColor);
        result = BitmapDescriptorFactory.fromBitmap(b);

        mBitmapCache.put(index, result);
        return result;
    }

    /**
     * Selection adds 100 and a positive glow code adds 1000 times the code: icon 3, selected, glow
     * 2 gives 103 + 2000 = 2103, while icon 3 unselected with NO_GLOW gives 3.
     */
    public int getCacheIndex(int unitIcon, boolean selected, int glowColor) {
        int result;

        if (selected) {
            unitIcon += 100;
        }
        if (glowColor > 0) {
            result = unitIcon + (1000 * glowColor);
        } else {
            result = unitIcon;
        }
        return result;
    }
}
