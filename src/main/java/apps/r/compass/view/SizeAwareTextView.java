/*
 * Compares the text size after each layout pass with the size it last saw and reports a change to
 * one listener. This lets auto-sized text be noticed when it shrinks or grows.
 */
package apps.r.compass.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that tells its listener when auto-sizing has given it a new text size.
 */
public class SizeAwareTextView extends AppCompatTextView {

    public interface OnTextSizeChangedListener {
        void onTextSizeChanged(SizeAwareTextView view, float textSizePx);
    }

    private OnTextSizeChangedListener listener;
    private float lastTextSize;

    public SizeAwareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The starting size is recorded here, so a layout pass that changes nothing reports
        // nothing.
        lastTextSize = getTextSize();
    }

    public void setOnTextSizeChangedListener(OnTextSizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Changes made before a listener is set are recorded but never reported.
        if (getTextSize() != lastTextSize) {
            lastTextSize = getTextSize();
            if (listener != null) listener.onTextSizeChanged(this, lastTextSize);
        }
    }
}
