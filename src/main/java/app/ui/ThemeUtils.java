/*
 * Resolves colours, drawables and resource ids from whichever of two app themes AppSettings
 * selects, and tints icons to match. Each lookup builds a one-attribute array and reads it against
 * ThemeWhite for the WHITE theme or ThemeBlack for any other theme. It then recycles the
 * TypedArray before returning. The icon methods all end in getThemedIconTinted, which gives four
 * specific icons an alternative tint and gives all other icons a normal or selected tint.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import dk.alvelor.mymovies4forandroidfree.R;
import settings.AppSettings;

public abstract class ThemeUtils  {

    /**
     * Channels are expected in the range 0 to 1. On API 26 and later, the platform float overload
     * packs them. Before API 26, each channel is scaled to a byte, written as two hex digits and
     * parsed back as #AARRGGBB.
     */
    public static Integer argbToColor(float a, float r, float g, float b)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return android.graphics.Color.argb(a, r, g, b);
        }

        // Values at or above 1 clamp to 255; others are multiplied by 256 and floored. For
        // example, 0.5 gives 128 ("80") and 0.999 gives 255.74, floored to 255 ("FF").
        String sA = String.format("%02X", (int)Math.floor(a >= 1.0D ? 255.0D : a * 256.0D));
        String sR = String.format("%02X", (int)Math.floor(r >= 1.0D ? 255.0D : r * 256.0D));
        String sG = String.format("%02X", (int)Math.floor(g >= 1.0D ? 255.0D : g * 256.0D));
        String sB = String.format("%02X", (int)Math.floor(b >= 1.0D ? 255.0D : b * 256.0D));
        int result = Color.parseColor("#" + sA + sR + sG + sB);
        return result;
    }

    /**
     * The result falls back to opaque black when the attribute holds no colour.
     */
    public static int getThemeColor(Context context, int res)
    {
        int[] attrs = new int[] { res };
        TypedArray ta;

        switch (AppSettings.instance.getTheme())
        {
            case WHITE: {
                ta = context.obtainStyledAttributes(R.style.ThemeWhite, attrs);
                break;
            }
            default: {
                ta = context.obtainStyledAttributes(R.style.ThemeBlack, attrs);
                break;
            }
        }

        int color = Color.BLACK;

        if (ta != null)
        {
            color = ta.getColor(0, Color.BLACK);
            // Recycling hands the array back to the framework, so it must come after the read; a
            // recycled TypedArray may not be used again.
            ta.recycle();
        }

        return color;
    }

    /**
     * Returns null when the attribute resolves to no drawable.
     */
    public static Drawable getThemeDrawable(Context context, int res)
    {
        int[] textColorAttributes = new int[] { res };
        TypedArray ta;

        switch (AppSettings.instance.getTheme())
        {
            case WHITE: {
                ta = context.obtainStyledAttributes(R.style.ThemeWhite, textColorAttributes);
                break;
            }
            default: {
                ta = context.obtainStyledAttributes(R.style.ThemeBlack, textColorAttributes);
                break;
            }
        }

        Drawable drawable = null;

        if (ta != null)
        {
            drawable = ta.getDrawable(0);
            ta.recycle();
        }

        return drawable;
    }

    /**
     * Yields -1 when the attribute is missing or is not a resource reference.
     */
    public static Integer getThemeResourceId(Context context, int res)
    {
        int[] IntAttrs = new int[] { res };
        TypedArray ta;

        switch (AppSettings.instance.getTheme())
        {
            case WHITE: {
                ta = context.obtainStyledAttributes(R.style.ThemeWhite, IntAttrs);
                break;
            }
            default: {
                ta = context.obtainStyledAttributes(R.style.ThemeBlack, IntAttrs);
                break;
            }
        }

        int result = -1;

        if (ta != null)
        {
            result = ta.getResourceId(0, -1);
            ta.recycle();
        }

        return result;
    }

    public static Drawable getThemedIcon(Context ctx, int resId)
    {
        // Passes applyAlternativeColored as true, so the four special icons always get their
        // alternative tint here.
        return getThemedIconSelectable(ctx, resId, false);
    }

    public static Drawable getThemedIconSelectable(Context ctx, int resId, boolean isSelected)
    {
        return getThemedIconTinted(ctx, resId, isSelected, true);
    }

    /**
     * isSelected picks the selected tint. When applyAlternativeColored is true, the add-title,
     * add-to-collection, barcode and edit icons take the theme's alternative tint instead and
     * ignore isSelected.
     */
    public static Drawable getThemedIconTinted(Context ctx, int resId, boolean isSelected, boolean applyAlternativeColored)
    {
        Drawable icon;
        switch (AppSettings.instance.getTheme())
        {
            case WHITE:

                if (applyAlternativeColored) {
                    // Any other resId falls out of this switch into the general tinting path
                    // below.
                    switch (resId) {
                        case R.drawable.ic_add_title:
                        case R.drawable.ic_add_to_collection:
                        case R.drawable.ic_barcode:
                        case R.drawable.icon_edit_black:
                            icon = ContextCompat.getDrawable(ctx, resId);
                            // mutate() gives this drawable its own state, so the tint does not
                            // spread to other drawables loaded from the same resource; wrap lets
                            // DrawableCompat apply the tint on older API levels.
                            icon = DrawableCompat.wrap(icon.mutate());
                            DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_white_alternative));
                            return icon;
                    }
                }

                icon = ContextCompat.getDrawable(ctx, resId);
                icon = DrawableCompat.wrap(icon.mutate());
                if (isSelected) {
                    DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_selected_white));
                } else {
                    DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_white));
                }
                return icon;

            // Every theme other than WHITE uses the black tint colours.
            default:

                if (applyAlternativeColored) {
                    switch (resId) {
                        case R.drawable.ic_add_title:
                        case R.drawable.ic_add_to_collection:
                        case R.drawable.ic_barcode:
                        case R.drawable.icon_edit_black:
                            icon = ContextCompat.getDrawable(ctx, resId);
                            icon = DrawableCompat.wrap(icon.mutate());
                            DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_black_alternative));
                            return icon;
                    }
                }

                icon = ContextCompat.getDrawable(ctx, resId);
                icon = DrawableCompat.wrap(icon.mutate());
                if (isSelected) {
                    DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_selected_black));
                } else {
                    DrawableCompat.setTint(icon, ctx.getResources().getColor(R.color.theme_drawable_tint_black));
                }
                return icon;
        }
    }
}
