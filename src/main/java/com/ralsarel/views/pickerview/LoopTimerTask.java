/*
 * Drives a fling on a LoopView, one tick per timer run: the first tick clamps the start speed to
 * ±2000, each tick moves totalScrollY by velocity/100 and decays the speed by 20, and redraws go
 * through the view's handler. Without looping, reaching either end pins the scroll and sets a
 * small speed so that the next tick ends the fling.
 */
package com.ralsarel.views.pickerview;

import java.util.Timer;
import java.util.TimerTask;

final class LoopTimerTask extends TimerTask {
    final LoopView loopView;
    final float initialVelocity;
    final Timer timer;
    float velocity;

    /**
     * Fling step run repeatedly by the timer. velocityY is the initial fling velocity.
     */
    LoopTimerTask(LoopView wheelView, float velocityY, Timer timer) {
        loopView = wheelView;
        initialVelocity = velocityY;
        this.timer = timer;
        // sentinel: velocity not yet initialised
        velocity = Integer.MAX_VALUE;
    }

    public final void run() {
        if (velocity == Integer.MAX_VALUE) {
            if (Math.abs(initialVelocity) > 2000F) {
                if (initialVelocity > 0.0F)
                    velocity = 2000F;
                else
                    velocity = -2000F;
            } else {
                velocity = initialVelocity;
            }
        }
        // Once the speed is 20 or below, the timer is cancelled and 2000 is posted instead of
        // another frame.
        if (Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F) {
            timer.cancel();
            loopView.handler.sendEmptyMessage(2000);
            return;
        }
        // A velocity of 2000 moves 20 pixels per tick, and a positive velocity decreases
        // totalScrollY.
        int step = (int) ((velocity * 10F) / 1000F);
        loopView.totalScrollY = loopView.totalScrollY - step;
        if (!loopView.isLoop) {
            // Bounds are item offsets relative to positon, running from -positon item heights to
            // (size-1-positon) item heights.
            if (loopView.totalScrollY <= (int) (-loopView.positon * (loopView.lineSpacingMultiplier * loopView.textHeight))) {
                // 40 decays to 20 below, which stops the fling at the next tick's check.
                velocity = 40F;
                loopView.totalScrollY = (int) (-loopView.positon * (loopView.lineSpacingMultiplier * loopView.textHeight));
            } else if (loopView.totalScrollY >= (int) ((loopView.arrayList.size() - 1 - loopView.positon) * (loopView.lineSpacingMultiplier * loopView.textHeight))) {
                loopView.totalScrollY = (int) ((loopView.arrayList.size() - 1 - loopView.positon) * (loopView.lineSpacingMultiplier * loopView.textHeight));
                velocity = -40F;
            }
        }
        if (velocity < 0.0F)
            velocity = velocity + 20F;
        else
            velocity = velocity - 20F;
        loopView.handler.sendEmptyMessage(1000);
    }
}
