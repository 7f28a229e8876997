package com.evritia.skedio.util;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class RenderThread extends Thread {
	private SurfaceHolder holder;
	private CanvasRenderer callback;
	private Object lock;

	private boolean running;
	private boolean paused;

	public RenderThread(SurfaceHolder holder, CanvasRenderer callback) {
		this.holder = holder;
		this.callback = callback;
		this.lock = new Object();
		this.running = false;
		this.paused = false;
	}

	public void startRendering() {
		setRunning(true);
		// start throws if the thread was already started. That is swallowed, so repeat calls only
		// set running.
		try {
			start();
		} catch (IllegalThreadStateException ex) {
			// Do nothing
		}
	}

	public void setRunning(boolean value) {
		running = value;
	}

	public void pause() {
		synchronized (lock) {
			paused = true;
		}
	}

	public void resumeRendering() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	public void stopRendering() {
		boolean retry = true;

		setRunning(false);
		// Wakes a paused loop so it can see that running is false and exit; otherwise join would
		// wait forever.
		resumeRendering();
		while(retry) {
			try {
				join();
				retry = false;
			} catch (InterruptedException ex) {
				// Just try again if the run was interrupted
			}
		}
	}

    @Override
    public void run() {
        long lastRenderTimestamp = System.currentTimeMillis();
        while (running) {
            long renderStartTimestamp = System.currentTimeMillis();
            long elapsed = renderStartTimestamp - lastRenderTimestamp;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
            } finally {
                if (canvas != null) {
                	callback.drawFrame(canvas);
                    holder.unlockCanvasAndPost(canvas);
                }
            }

            // The frame budget is 40 ms minus draw time. A 15 ms draw sleeps 25 ms, and a draw of
            // 39 ms or longer still sleeps 2 ms.
            int sleepTime = (int) (40 - (System.currentTimeMillis() - renderStartTimestamp));
            // Make sure we sleep a few cycles to let the main thread grab the lock if it wants
            sleepTime = Math.max(sleepTime, 2);

            try {
            	Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            	// No matter when we wake up, we can go through our loop
            }

            // Pause takes effect here, after the current frame is posted and the sleep has
            // finished.
            synchronized (lock) {
            	while (paused) {
            		try {
            			lock.wait();
            		} catch (InterruptedException ex) {
            			// Just go around
            		}
            	}
            }
        }
    }
}
