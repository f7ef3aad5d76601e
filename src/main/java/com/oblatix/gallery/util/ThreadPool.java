/*
 * Wraps a fixed four-thread executor so that callers submit Jobs and get back Futures. Each job
 * runs inside a Worker, which is both the Callable handed to the executor and the JobContext
 * handed to the job. That lets a long job poll isCancelled and stop once someone cancels the
 * Future that submit returned.
 */
package com.oblatix.gallery.util;

import com.oblatix.sports.common.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on a few background threads. A job asks its context whether its Future was
 * cancelled and stops early.
 */
public class ThreadPool {
    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final ThreadPoolExecutor executor;

    public ThreadPool() {
        // Core and maximum are both 4, and the queue is unbounded, so a fifth concurrent job waits
        // in the queue rather than getting a new thread.
        executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("gallery_thread-pool", 10));
        // Core threads also exit after 10 idle seconds, so an unused pool ends up holding no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Job<T> job) {
        Worker<T> worker = new Worker<T>(job);
        // The future is stored only after the executor accepts the worker. A job that starts
        // before this assignment sees a null future and reads as not cancelled; the field is
        // volatile so the worker thread sees the assignment.
        worker.future = executor.submit(worker);
        return worker.future;
    }

    private static class Worker<T> implements Callable<T>, JobContext {
        private final Job<T> job;
        volatile Future<T> future;

        Worker(Job<T> job) {
            this.job = job;
        }

        @Override
        public T call() {
            return job.run(this);
        }

        @Override
        public boolean isCancelled() {
            return future != null && future.isCancelled();
        }
    }
}
