/*
 * Single-method contract for objects that can be told to dispose of themselves.
 */
package com.prirovio.stand.alone.utils;

public interface IDisposable
{
	void dispose();
}
