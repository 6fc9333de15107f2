/*
 * Turns raw accelerometer events into a running shake count for one listener; nothing is computed
 * while no listener is set.
 */
package com.pelrara.android.shared;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts shakes from accelerometer readings above a g-force threshold. Shakes closer than
 * SHAKE_SLOP_TIME_MS count once, and a pause of SHAKE_COUNT_RESET_TIME_MS starts the count again.
 */
public class ShakeDetector implements SensorEventListener
{
	private static final float	SHAKE_THRESHOLD_GRAVITY		= 2.7F;
	private static final int	SHAKE_SLOP_TIME_MS			= 500;
	private static final int	SHAKE_COUNT_RESET_TIME_MS	= 3000;

	private OnShakeListener		mListener;
	private long				mShakeTimestamp;
	private int					mShakeCount;

	public interface OnShakeListener
	{
		void onShake(int count);
	}

	public void setOnShakeListener(OnShakeListener listener)
	{
		this.mListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (mListener == null)
			return;
		// Dividing by standard gravity puts each axis in g, so a device at rest reads a magnitude
		// near 1.
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce > SHAKE_THRESHOLD_GRAVITY)
		{
			long now = System.currentTimeMillis();
			// Example: last shake at 10000 ms; a spike at 10300 is dropped, one at 11000 adds one,
			// and one at 13500 resets so the listener gets 1.
			if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now)
				return;
			if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now)
				mShakeCount = 0;
			mShakeTimestamp = now;
			mShakeCount++;
			mListener.onShake(mShakeCount);
		}
	}
}
