/*
 * A ViewPager whose swiping can be turned off, and which passes the last window insets it stored
 * to each child added afterwards. It registers as its own hierarchy listener, so a page attached
 * later receives those insets at once.
 */
package apps.r.compass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager implements ViewGroup.OnHierarchyChangeListener {
    private boolean pagingEnabled = true;
    private WindowInsets insets;

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOnHierarchyChangeListener(this);
    }

    @Override
    public WindowInsets onApplyWindowInsets(final WindowInsets windowInsets) {
        // The insets are stored for children added later and returned exactly as received.
        insets = windowInsets;
        return windowInsets;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        if(insets != null) child.dispatchApplyWindowInsets(insets);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, touches are neither intercepted nor handled here, so they stay with the
        // pages.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
