/*
 * Runs a named thread with its own Android Looper and a PipelineHandler bound to it; start()
 * blocks until run() has created the handler, so getHandler() is set when start() returns unless
 * the wait times out or is interrupted.
 */
package com.rentavik.lib.currency.pipeline;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Pipeline extends Thread {

	private volatile PipelineHandler handler;
	private CountDownLatch readyLatch;

	public Pipeline() {
		super("CurrencyManager pipeline thread");
		this.readyLatch = new CountDownLatch(1);
	}

	public final PipelineHandler getHandler() {
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		this.handler = new PipelineHandler();
		readyLatch.countDown();
		Looper.loop();
	}

	@Override
	public synchronized void start() {
		super.start();

		if ( readyLatch.getCount() != 0 ) {
			// Wait until looper is created
			try {
				readyLatch.await(500, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// ignore
			}
		}

		readyLatch = null;
	}

}
