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
     * Scrolls at a fixed 10 pixels per tick toward targetIndex, then posts 0x7d0.
     */
    MyTimerTask(LoopView wheelView, int i, Timer timer) {
        loopView = wheelView;
        targetIndex = i;
        this.timer = timer;
        // sentinel: distance not yet initialised
        distance = 2.147484E+009F;
        velocity = 0.0F;
    }

    public final void run() {
        if (distance == 2.147484E+009F) {
            // The pixel distance to the target is computed once, from the selection at the first
            // run.
            distance = (float) (targetIndex - LoopView.getSelectItem(loopView)) * loopView.l * loopView.h;
            if (targetIndex > LoopView.getSelectItem(loopView))
                velocity = -1000F;
            else
                velocity = 1000F;
        }
        if (Math.abs(distance) < 1.0F) {
            timer.cancel();
            loopView.handler.sendEmptyMessage(0x7d0);
        } else {
            int i = (int) ((velocity * 10F) / 1000F);
            // The last step is cut to the remaining distance so the scroll lands exactly and
            // distance becomes 0.
            if (Math.abs(distance) < (float) Math.abs(i))
                i = (int) (0.0F - distance);
            loopView.totalScrollY = loopView.totalScrollY - i;
            distance = distance + (float) i;
            loopView.handler.sendEmptyMessage(0x3e8);
        }
    }
}
