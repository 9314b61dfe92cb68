/*
 * Runs two repeating jobs on a two-thread scheduler, both delegated to the ILoopTask given at
 * construction: a heartbeat every PERIOD_HEART_BEAT seconds starting after 7 seconds, and an RSSI
 * read every 9 seconds starting after 3 seconds. Scheduling begins inside the constructor, and
 * after clearLoops a new manager must be built to resume, since startTasks is called only from the
 * constructor.
 */
package io.mega.megablelib;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class LoopTaskManager {

    private ILoopTask mLoopTask;
    private static int PERIOD_HEART_BEAT = 15;
    private static final int PERIOD_READ_RSSI = 9;

    LoopTaskManager(ILoopTask task) {
        mLoopTask = task;
        schSvc = Executors.newScheduledThreadPool(2);
        startTasks();
    }

    /**
     * Affects only managers built after the call, because the period is read once when the tasks
     * are scheduled.
     */
    static void setHeartBeatInterval(int interval) {
        PERIOD_HEART_BEAT = interval;
    }

    private ScheduledExecutorService schSvc;

    private void startTasks() {

        Runnable heartBeatTask = new Runnable() {
            public void run() {
                mLoopTask.sendHeartBeat();
            }
        };

        Runnable readRssiTask = new Runnable() {
            public void run() {
                mLoopTask.readRssi();
            }
        };

        long initialDelayHeartBeat = 7;
        long initialDelayReadRssi = 3;
        schSvc.scheduleAtFixedRate(heartBeatTask, initialDelayHeartBeat, PERIOD_HEART_BEAT, TimeUnit.SECONDS);
        schSvc.scheduleAtFixedRate(readRssiTask, initialDelayReadRssi, PERIOD_READ_RSSI, TimeUnit.SECONDS);
    }

    void clearLoops() {
        if (null != schSvc && !schSvc.isShutdown()) {
            schSvc.shutdown();
            schSvc = null;
        }
    }

    //接口
    public interface ILoopTask {
        void sendHeartBeat();

        void readRssi();
    }
}
