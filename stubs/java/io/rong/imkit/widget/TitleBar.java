/* Stand-in for the IM UI kit's title bar (not the real kit): a line of title text. */
package io.rong.imkit.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class TitleBar extends TextView {
    public TitleBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public void setTitle(int resId) {
        setText(resId);
    }

    /** This title bar has no right icon to show or hide. */
    public void setRightIconDrawableVisibility(boolean visible) {}
}
