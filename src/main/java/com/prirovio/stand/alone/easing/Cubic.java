package com.prirovio.stand.alone.easing;

/**
 * change is added to start: time 0 gives start, and time equal to duration gives start plus
 * change.
 */
public class Cubic implements Easing
{
	@Override
	public double easeOut(double time, double start, double change, double duration)
	{
		// Example: time 0.5, duration 1, start 0, change 10 gives 10*0.875 = 8.75.
		return change*((time=time/duration-1)*time*time + 1) + start;
	}
	
	@Override
	public double easeIn(double time, double start, double change, double duration)
	{
		return	change*(time/=duration)*time*time + start;
	}
	
	@Override
	public double easeInOut(double time, double start, double change, double duration)
	{
		if ((time=time/(duration/2)) < 1) return change/2*time*time*time + start;
		return change/2*((time-=2)*time*time + 2) + start;
	}
}
