/*
 * Repeating timer driven by an Android Handler: each tick calls onTimer, which forwards to the
 * listener, then posts itself again after the interval until stop removes it.
 */
package com.obletec.utils;

import android.os.Handler;

public class Timer {

	Runnable				_runnable = new Runnable() {

								@Override
								public void run() {
									onTimer();
									_handler.postDelayed(_runnable, _interval);
								}
							};

	private Handler			_handler;
	private int				_interval;
	private TimerListener	_listener;

	/**
	 * The Handler binds to the constructing thread's Looper, so ticks run on that thread;
	 * intervals below 100 ms are raised to 100.
	 */
	public Timer( int interval) {
		_handler = new Handler();
		_interval = interval;
		if (_interval<100)
			_interval = 100;
	}

	public void setListener(TimerListener listener) {
		_listener = listener;
	}

	public void start() {
		// Removing first keeps repeated start calls from running parallel tick chains.
		_handler.removeCallbacks(_runnable);
		_handler.postDelayed(_runnable, _interval);
	}

	public void stop() {
		_handler.removeCallbacks(_runnable);
	}

	protected void onTimer() {
		if (_listener!=null)
			_listener.onTimer();
	}

	public interface TimerListener {

		void onTimer();

	}

}
