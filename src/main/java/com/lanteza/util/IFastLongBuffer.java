package com.lanteza.util;

/**
 * A growable buffer of long values, such as a sample table's chunk offsets.
 */
public interface IFastLongBuffer
{
}
