/*
 * Applies the line height from a text appearance to an AppCompatTextView when neither the view nor
 * its style sets one. The constructor wraps the context with MaterialThemeOverlay, and then
 * applyThemeStyle runs. It checks the textAppearanceLineHeightEnabled theme flag, which counts as
 * true when unset, and stops if hasLineHeightAttr finds a line height on the view. Otherwise it
 * reads the android:textAppearance resource and passes it to applyLineHeight. setTextAppearance
 * repeats that last step for each new appearance while the flag is on.
 */
package widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class LineHeightTextView extends AppCompatTextView {
    /**
     * Uses the theme's textViewStyle as the default style, as a plain TextView does.
     */
    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyThemeStyle(attrs, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int resId) {
        TypedArray ta = theme.obtainStyledAttributes(resId, R.styleable.MaterialTextAppearance);
        int lineHeight = readFirstDimension(getContext(), ta,
                R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
        ta.recycle();
        // A value of -1 means neither attribute was set, so the current line height is kept.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean isThemeOverlayEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int readTextAppearanceResId(Resources.Theme theme, AttributeSet attrs,
                                               int defStyleAttr, int defStyleRes) {
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 signals that there is no textAppearance, and applyThemeStyle checks for it before
        // applying.
        int resId = ta.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        ta.recycle();
        return resId;
    }

    private void applyThemeStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!isThemeOverlayEnabled(context)) {
            return;
        }

        Resources.Theme theme = context.getTheme();
        if (hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
            return;
        }

        int textAppearanceResId =
                readTextAppearanceResId(theme, attrs, defStyleAttr, defStyleRes);
        if (textAppearanceResId != -1) {
            applyLineHeight(theme, textAppearanceResId);
        }
    }

    // Returns the first non-negative dimension among the given attributes, or -1.
    private static int readFirstDimension(Context context, TypedArray ta, int... attrs) {
        int value = -1;
        // Attributes are tried in order: an android:lineHeight of 24px returns 24 without reading
        // the app attribute. If neither is set, the result stays -1.
        for (int attr : attrs) {
            if (value >= 0) {
                break;
            }
            value = MaterialResources.getDimensionPixelSize(context, ta, attr, -1);
        }
        return value;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs,
                                             int defStyleAttr, int defStyleRes) {
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeight = readFirstDimension(context, ta,
                R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        ta.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // Unlike the constructor path, this does not check for a line height set on the view, so
        // the new appearance's line height replaces it.
        if (isThemeOverlayEnabled(context)) {
            applyLineHeight(context.getTheme(), resId);
        }
    }
}
