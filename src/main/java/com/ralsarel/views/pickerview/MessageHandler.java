package com.ralsarel.views.pickerview;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
    final LoopView loopView;

    MessageHandler(LoopView wheelView) {
        loopView = wheelView;
    }

    /**
     * Runs on the handler's looper, keeping view calls off the timer thread. 0x3e8 redraws, and
     * the other two codes call into LoopView.
     */
    public final void handleMessage(Message message) {
        if (message.what == 0x3e8)
            loopView.invalidate();
        if (message.what == 0x7d0)
            LoopView.b(loopView);
        else if (message.what == 0xbb8)
            loopView.c();
        super.handleMessage(message);
    }
}
