/*
 * Connection callback for TbBridge's persistent binding. On connect it registers a death callback,
 * publishes a Messenger for the service through TbBridge.setModule and releases the latch given at
 * construction. Binder death or a disconnect clears that Messenger so the next request rebinds.
 */
package com.pellerio.pddprice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import java.util.concurrent.CountDownLatch;

class TbBridgeUnbinder implements ServiceConnection {

    private final CountDownLatch bound;

    TbBridgeUnbinder(CountDownLatch bound) {
        this.bound = bound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
                public void binderDied() {
                    synchronized (TbBridge.getChLock()) {
                        TbBridge.setModule(null);
                    }
                    L.i("IPC：模块进程已退出（binder 死亡），下次请求重连");
                }
            };
            service.linkToDeath(death, 0);
        } catch (Throwable ignored) {}
        // Published even if linkToDeath threw; every module update holds TbBridge's channel lock.
        synchronized (TbBridge.getChLock()) {
            TbBridge.setModule(new Messenger(service));
        }
        bound.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (TbBridge.getChLock()) {
            TbBridge.setModule(null);
        }
        L.i("IPC：服务断开，等待重连");
    }
}
