// Stand-in for the server's application lock: the JDK's read-write lock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReadWriteLock extends ReentrantReadWriteLock
{
}
