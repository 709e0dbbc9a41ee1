/*
 * Runs one repeating tick on a single-thread scheduled executor. Each tick raises the count and
 * reports it; on reaching repeatMax it cancels the schedule and reports timeover. The public
 * controls are synchronized and share future, current and started. future is non-null only while
 * ticks are scheduled, which is how resume knows it may schedule again. cancel shuts the executor
 * down, after which start and resume schedule nothing. Timers are created only through Builder,
 * which sets fields on the one timer it holds.
 */
package com.garmeren.android.widget;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Counts ticks at a fixed interval on a background thread: each tick calls repeat with the tick
 * number, and after repeatMax ticks timeover is called and the timer stops. start begins from
 * zero; pause and resume keep the count.
 */
public class Timer {

    public interface TimerTask {
        void repeat(int current);

        void timeover();
    }

    private long delay;
    private long interval;
    private int repeatMax;
    private TimerTask task;

    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    private int current = 0;
    private boolean started = false;

    private Timer() {
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread, so repeat and timeover are called off the caller's
            // thread. With repeatMax 3 the calls are repeat(1), repeat(2), repeat(3), then
            // timeover.
            current++;
            task.repeat(current);
            if (current >= repeatMax) {
                stopTicks();
                started = false;
                task.timeover();
            }
        }
    };

    public synchronized void start() {
        stopTicks();
        current = 0;
        started = true;
        schedule(delay);
    }

    public synchronized void pause() {
        stopTicks();
    }

    public synchronized void resume() {
        if (started && future == null && !executor.isShutdown()) {
            // A resumed timer waits a full interval before its next tick, not the start delay.
            schedule(interval);
        }
    }

    public synchronized void cancel() {
        stopTicks();
        started = false;
        executor.shutdownNow();
    }

    private void schedule(long firstDelay) {
        if (!executor.isShutdown()) {
            future = executor.scheduleAtFixedRate(tick, firstDelay, interval, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopTicks() {
        if (future != null) {
            // Passing false lets a tick that is already running finish.
            future.cancel(false);
            future = null;
        }
    }

    public static class Builder {
        private Timer timer = new Timer();

        public Builder setDelay(long delay) {
            timer.delay = delay;
            return this;
        }

        public Builder setInterval(long interval) {
            timer.interval = interval;
            return this;
        }

        public Builder setRepeatMax(int repeatMax) {
            timer.repeatMax = repeatMax;
            return this;
        }

        public Builder setTask(TimerTask task) {
            timer.task = task;
            return this;
        }

        public Timer build() {
            return timer;
        }
    }
}
