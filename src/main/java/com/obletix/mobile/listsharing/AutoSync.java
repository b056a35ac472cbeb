package com.obletix.mobile.listsharing;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.obletix.mobile.userdata.UserDataProviderAuthority;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Background list-sync poller. One instance (made by the main tab screen with the polling
 * interval in ms; 0 = no periodic polling) runs a thread that, every interval or when woken by
 * requestSync/syncNow/nextCommand:
 * <ol>
 * <li>runs the queued commands under ListSyncService.mSemaphore: 2 (SYNC_MODE_INIT) retries the
 * initial sync, 5 (SYNC_MODE_INVIT) sends the queued sharing invitation;</li>
 * <li>runs ListSyncService.syncItemsNewThanDate (an incremental sync, only in SYNC_MODE_ON).</li>
 * </ol>
 * Local edits are noticed through a ContentObserver on the user-data provider; hasDBChanged tells
 * the sync whether local stores and items must be sent, and is cleared by a successful sync.
 */
public class AutoSync {

    private static final int COMMAND_INIT = ListSyncService.SYNC_MODE_INIT;
    private static final int COMMAND_INVITE = ListSyncService.SYNC_MODE_INVIT;

    private static class Command {
        final int mCode;
        final String mArgument;

        Command(int code, String argument) {
            mCode = code;
            mArgument = argument;
        }
    }

    private static final LinkedList<Command> sCommands = new LinkedList<Command>();

    /** Local changes seen so far, and the count already covered by a successful sync. */
    private static int sChangeCount = 1;
    private static int sSyncedChangeCount = 0;

    private static AutoSync sInstance;

    private final Context mContext;
    private final ContentObserver mObserver;
    private final Thread mThread;
    private int mSleepInterval;
    private boolean mWakeRequested;
    private boolean mFinished;

    public AutoSync(int pollingInterval, Context context) {
        mContext = context.getApplicationContext();
        mSleepInterval = Math.max(pollingInterval, 0);
        mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                forceDBChange();
            }
        };
        mContext.getContentResolver().registerContentObserver(
                Uri.parse("content://" + UserDataProviderAuthority.AUTH_NAME), true, mObserver);
        mThread = new Thread("AutoSync") {
            @Override
            public void run() {
                poll();
            }
        };
        synchronized (AutoSync.class) {
            if (sInstance != null) {
                sInstance.finish();
            }
            sInstance = this;
        }
        mThread.start();
    }

    /**
     * Sets the polling interval in ms (0 = no periodic polling).
     */
    public synchronized void refreshSleepInterval(int pollingInterval) {
        mSleepInterval = Math.max(pollingInterval, 0);
        notifyAll();
    }

    /**
     * Stops the poller.
     */
    public void finish() {
        synchronized (this) {
            mFinished = true;
            notifyAll();
        }
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        synchronized (AutoSync.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private void poll() {
        while (true) {
            synchronized (this) {
                long roundStart = System.currentTimeMillis();
                try {
                    while (!mFinished && !mWakeRequested) {
                        if (mSleepInterval == 0) {
                            wait();
                        } else {
                            long left = roundStart + mSleepInterval - System.currentTimeMillis();
                            if (left <= 0) {
                                break;
                            }
                            wait(left);
                        }
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (mFinished) {
                    return;
                }
                mWakeRequested = false;
            }
            runCommands();
            runSync();
        }
    }

    private synchronized void wake() {
        mWakeRequested = true;
        notifyAll();
    }

    private static void wakeInstance() {
        AutoSync instance;
        synchronized (AutoSync.class) {
            instance = sInstance;
        }
        if (instance != null) {
            instance.wake();
        }
    }

    /**
     * Runs the commands queued so far. Commands queued while they run (e.g. a failed init
     * queuing its own retry) wait for the next round.
     */
    private static void runCommands() {
        ArrayList<Command> commands;
        synchronized (sCommands) {
            commands = new ArrayList<Command>(sCommands);
            sCommands.clear();
        }
        for (Command command : commands) {
            int syncMode = ListSyncService.getSyncMode();
            if (command.mCode == COMMAND_INVITE && syncMode == ListSyncService.SYNC_MODE_INIT) {
                // the invitation needs the initial sync done; keep it for a later round
                synchronized (sCommands) {
                    sCommands.add(command);
                }
                continue;
            }
            try {
                ListSyncService.mSemaphore.acquire();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (command.mCode == COMMAND_INIT && syncMode == ListSyncService.SYNC_MODE_INIT) {
                    int startCount = getChangeCount();
                    if (InitSyncThread.initSync()) {
                        setSynced(startCount);
                    }
                } else if (command.mCode == COMMAND_INVITE && syncMode == ListSyncService.SYNC_MODE_ON) {
                    ListSyncService.sendSharingInvite(command.mArgument, null);
                }
            } finally {
                ListSyncService.mSemaphore.release();
            }
        }
    }

    private static void runSync() {
        try {
            ListSyncService.mSemaphore.acquire();
        } catch (InterruptedException e) {
            return;
        }
        try {
            int startCount = getChangeCount();
            int result = ListSyncService.syncItemsNewThanDate();
            // NO_CHANGES also comes back when no sync ran (sync off or already in progress)
            if (result == ListSyncService.SYNC_STATE_SUCCESS) {
                setSynced(startCount);
            }
        } finally {
            ListSyncService.mSemaphore.release();
        }
    }

    private static synchronized int getChangeCount() {
        return sChangeCount;
    }

    private static synchronized void setSynced(int changeCount) {
        sSyncedChangeCount = changeCount;
    }

    /**
     * Asks for a sync round ahead of the polling timer.
     */
    public static void requestSync() {
        wakeInstance();
    }

    /**
     * Runs a sync round now (manual sync); the screens wait for ListSyncService's SyncCompleted
     * broadcast.
     */
    public static void syncNow() {
        wakeInstance();
    }

    public static void addCommand(int command) {
        addCommand(command, null);
    }

    public static void addCommand(int command, String argument) {
        synchronized (sCommands) {
            sCommands.add(new Command(command, argument));
        }
    }

    /**
     * Called when a command has completed: the next queued command may run now.
     */
    public static void nextCommand() {
        wakeInstance();
    }

    public static void clearAllCommands() {
        synchronized (sCommands) {
            sCommands.clear();
        }
    }

    /**
     * Marks the local data as changed, so the next sync sends it.
     */
    public static synchronized void forceDBChange() {
        sChangeCount++;
    }

    /**
     * @return true when local data changed since the last successful sync
     */
    public static synchronized boolean hasDBChanged() {
        return sChangeCount != sSyncedChangeCount;
    }
}
