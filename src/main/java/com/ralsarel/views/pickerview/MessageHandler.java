package com.ralsarel.views.pickerview;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
    final LoopView loopView;

    MessageHandler(LoopView wheelView) {
        loopView = wheelView;
    }

    /**
     * Runs on the handler's looper, keeping view calls off the timer thread. 1000 redraws, and
     * the other two codes call into LoopView.
     */
    public final void handleMessage(Message message) {
        if (message.what == 1000)
            loopView.invalidate();
        if (message.what == 2000)
            LoopView.alignToNearestItem(loopView);
        else if (message.what == 3000)
            loopView.notifyItemSelected();
        super.handleMessage(message);
    }
}
