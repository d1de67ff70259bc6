package com.aliyun.alink.linksdk;

import com.aliyun.alink.sdk.net.anet.api.AError;

/**
 * Tells the owner's listener on the thread that runs it: 1 success with the owner's response, 3 a bad
 * network (4101), 2 any other failure (4201 with the message).
 */
class WsfNotifyTask implements Runnable {
    final WsfConnect2 owner;
    final byte code;
    final String errMsg;

    WsfNotifyTask(WsfConnect2 owner, byte code, String errMsg) {
        this.owner = owner;
        this.code = code;
        this.errMsg = errMsg;
    }

    @Override
    public void run() {
        // The owner's response is read when the task runs, not when the task was made.
        if (code == 1) {
            // The owner's listener must be set; a null listener throws here.
            owner.listener.onSuccess(owner.request, owner.response);
            return;
        }
        AError err = new AError();
        // A bad network carries no message.
        if (code == 3) {
            err.setCode(4101);
        } else {
            err.setCode(4201);
            err.setMsg(errMsg);
        }
        owner.listener.onFailed(owner.request, err);
    }
}
