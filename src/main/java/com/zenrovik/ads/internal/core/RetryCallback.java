package com.zenrovik.ads.internal.core;

import android.os.Handler;
import android.os.Looper;

import com.zenrovik.ads.internal.Log;

import retrofit2.Call;

/**
 * After a failure, enqueues a clone of the Call 200 ms later on the main thread while retries remain.
 */
public class RetryCallback<T> extends SimpleCallback<T> {

	/**
	 * 重试的次数
	 */
	private int retry;

	public RetryCallback(int retry) {
		this.retry = retry;
	}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		retry(call);
	}

	protected void retry(final Call<T> call) {
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// A retry is consumed only when the delayed task runs. A Call runs once, so a
				// clone of it is enqueued, unless it was cancelled.
				if (retry > 0) {
					retry --;
					try {
						if (!call.isCanceled()) {
							call.clone().enqueue(RetryCallback.this);
						}
					} catch (Throwable throwable) {
						Log.printStackTrace(throwable);
					}
				}
			}
		};
		handler.postDelayed(task, 200L);
	}
}
