/*
 * Stand-in for JazzyListView (com.twotoasters.jazzylistview), which no registry serves: a ListView
 * that animates each item as it scrolls into view with the chosen effect, and passes every scroll
 * event on to the listener set on it. Effect numbers follow R.array.effects.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;

public class JazzyListView extends ListView implements AbsListView.OnScrollListener {
    public static final int STANDARD = 0;
    public static final int GROW = 1;
    public static final int FADE = 2;
    public static final int FLY = 3;
    public static final int SLIDE_IN = 4;

    private int effect = STANDARD;
    private OnScrollListener listener;
    private int firstVisible = -1;
    private int lastVisible = -1;

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setTransitionEffect(int effect) {
        this.effect = effect;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (listener != null) listener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
        int last = first + visibleCount - 1;
        if (firstVisible >= 0 && totalCount > 0) {
            for (int i = first; i < Math.min(firstVisible, last + 1); i++) animateItem(getChildAt(i - first), -1);
            for (int i = Math.max(lastVisible + 1, first); i <= last; i++) animateItem(getChildAt(i - first), 1);
        }
        firstVisible = first;
        lastVisible = last;
        if (listener != null) listener.onScroll(view, first, visibleCount, totalCount);
    }

    /** direction: 1 for an item coming in at the bottom, -1 at the top. */
    private void animateItem(View item, int direction) {
        if (item == null) return;
        Animation animation;
        switch (effect) {
            case GROW:
                animation = new ScaleAnimation(0.01f, 1f, 0.01f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case FADE:
                animation = new AlphaAnimation(0f, 1f);
                break;
            case FLY:
                animation = new TranslateAnimation(0, 0, direction * getHeight(), 0);
                break;
            case SLIDE_IN:
                animation = new TranslateAnimation(0, 0, direction * item.getHeight() / 2f, 0);
                break;
            // Effects other than GROW, FADE, FLY and SLIDE_IN animate nothing in this stub, while
            // the real library has many more, such as cards, curl, wave and helix.
            default:
                return;
        }
        animation.setDuration(600);
        item.startAnimation(animation);
    }
}
