package com.lanteza.util;

/**
 * A growable buffer of int values, such as a sample table's entries.
 */
public interface IFastIntBuffer
{
}
