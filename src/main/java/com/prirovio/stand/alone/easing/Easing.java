/*
 * Contract for easing curves: each method maps elapsed time within duration to a value moving from
 * start by change.
 */
package com.prirovio.stand.alone.easing;

public interface Easing
{	
	double easeOut		(double time, double start, double change, double duration);
	double easeIn		(double time, double start, double change, double duration);
	double easeInOut	(double time, double start, double change, double duration);
}
