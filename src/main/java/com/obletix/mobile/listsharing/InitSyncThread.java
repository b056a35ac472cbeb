package com.obletix.mobile.listsharing;

/**
 * Runs the initial ("init") list sync in the background: callers set SYNC_MODE_INIT and start
 * it; on success the sync mode becomes SYNC_MODE_ON. A failed init is queued for retry by
 * ListSyncService (AutoSync command 2).
 */
public class InitSyncThread extends Thread {

    @Override
    public void run() {
        try {
            ListSyncService.mSemaphore.acquire();
        } catch (InterruptedException e) {
            return;
        }
        try {
            initSync();
        } finally {
            ListSyncService.mSemaphore.release();
        }
    }

    /**
     * The initial sync itself, for a caller that holds ListSyncService.mSemaphore (this thread, or
     * AutoSync's retry): on success the sync mode becomes SYNC_MODE_ON.
     *
     * @return true when the initial sync succeeded
     */
    static boolean initSync() {
        int result = ListSyncService.enableSync(null);
        if (result == ListSyncService.SYNC_STATE_SUCCESS || result == ListSyncService.SYNC_STATE_NO_CHANGES) {
            ListSyncService.setSyncMode(ListSyncService.SYNC_MODE_ON);
            return true;
        }
        return false;
    }
}
