package com.ralsarel.views.pickerview;

import java.util.Timer;
import java.util.TimerTask;

final class LoopTimerTask extends TimerTask {
    final LoopView loopView;
    final float initialVelocity;
    final Timer timer;
    float velocity;

    /**
     * Fling step run repeatedly by the timer. f is the initial fling velocity.
     */
    LoopTimerTask(LoopView wheelView, float f, Timer timer) {
        loopView = wheelView;
        initialVelocity = f;
        this.timer = timer;
        // sentinel: velocity not yet initialised
        velocity = 2.147484E+009F;
    }

    public final void run() {
        if (velocity == 2.147484E+009F) {
            // On the first run the speed is clamped to ±2000, so a hard fling cannot overshoot.
            if (Math.abs(initialVelocity) > 2000F) {
                if (initialVelocity > 0.0F)
                    velocity = 2000F;
                else
                    velocity = -2000F;
            } else {
                velocity = initialVelocity;
            }
        }
        // Once the speed is 20 or below, the timer is cancelled and 0x7d0 is posted instead of
        // another frame.
        if (Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F) {
            timer.cancel();
            loopView.handler.sendEmptyMessage(0x7d0);
            return;
        }
        // Each tick moves velocity/100 pixels, so 2000 moves 20. Speed then drops by 20 per tick.
        int i = (int) ((velocity * 10F) / 1000F);
        loopView.totalScrollY = loopView.totalScrollY - i;
        // Without looping, reaching either end pins totalScrollY at that limit and reverses at
        // speed 40 for a short bounce.
        if (!loopView.isLoop) {
            if (loopView.totalScrollY <= (int) ((float) (-loopView.positon) * (loopView.l * loopView.h))) {
                velocity = 40F;
                loopView.totalScrollY = (int) ((float) (-loopView.positon) * (loopView.l * loopView.h));
            } else if (loopView.totalScrollY >= (int) ((float) (loopView.arrayList.size() - 1 - loopView.positon) * (loopView.l * loopView.h))) {
                loopView.totalScrollY = (int) ((float) (loopView.arrayList.size() - 1 - loopView.positon) * (loopView.l * loopView.h));
                velocity = -40F;
            }
        }
        if (velocity < 0.0F)
            velocity = velocity + 20F;
        else
            velocity = velocity - 20F;
        // Runs on the timer thread, so redrawing is posted to the handler.
        loopView.handler.sendEmptyMessage(0x3e8);
    }
}
