package com.lorrevan.chat1.util.cropimage;

import java.util.concurrent.ExecutionException;

/**
 * The interface is used for leaking a running worker
 * toward its creator so that the worker can be canceled or awaited.
 */
public interface Cancelable<T> {
    
    /**
     * Cancels the current worker.
     * @return <code>true</code> if a worker can be canceled, or <code>false</code> if called already.
     */
    boolean requestCancel();

    /**
     * Waits for the current worker
     * @throws InterruptedException when waiting is interrupted.
     */
    void await() throws InterruptedException;

    /**
     * Waits for the result of the current worker
     * @return a result of the current worker.
     * @throws InterruptedException when waiting is interrupted.
     * @throws ExecutionException when the current worker throws an exception.
     */
    T get() throws InterruptedException, ExecutionException;
}
