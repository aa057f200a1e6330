/*
 * Null-safe equality: two nulls are equal, otherwise a.equals(b) decides.
 */
package com.nordelio.camillapp.freemusic;

public final class ObjectUtils
{
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
