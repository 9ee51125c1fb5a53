/*
 * Animates the wheel to a given item index: the first tick turns the index gap into a pixel
 * distance, each later tick moves totalScrollY and shrinks distance by the same step, and the
 * timer stops once less than one pixel remains.
 */
package com.ralsarel.views.pickerview;

import java.util.Timer;
import java.util.TimerTask;

final class MyTimerTask extends TimerTask {
    final LoopView loopView;
    final int targetIndex;
    float distance;
    float velocity;
    final Timer timer;

    /**
     * Scrolls at a fixed 10 pixels per tick toward targetIndex, then posts 2000.
     */
    MyTimerTask(LoopView wheelView, int targetIndex, Timer timer) {
        loopView = wheelView;
        this.targetIndex = targetIndex;
        this.timer = timer;
        // sentinel: distance not yet initialised
        distance = Integer.MAX_VALUE;
        velocity = 0.0F;
    }

    public final void run() {
        if (distance == Integer.MAX_VALUE) {
            // For example, going from item 3 to item 5 with a 36-pixel item height gives distance
            // 72, and velocity -1000 makes the step -10, which raises totalScrollY.
            distance = (targetIndex - LoopView.getSelectItem(loopView)) * loopView.lineSpacingMultiplier * loopView.textHeight;
            if (targetIndex > LoopView.getSelectItem(loopView))
                velocity = -1000F;
            else
                velocity = 1000F;
        }
        if (Math.abs(distance) < 1.0F) {
            timer.cancel();
            loopView.handler.sendEmptyMessage(2000);
        } else {
            int step = (int) ((velocity * 10F) / 1000F);
            if (Math.abs(distance) < Math.abs(step))
                step = (int) -distance;
            loopView.totalScrollY = loopView.totalScrollY - step;
            distance = distance + step;
            loopView.handler.sendEmptyMessage(1000);
        }
    }
}
