/*
 * Empty abstract Runnable base, visible only within this package.
 */
package app.util;

abstract class RunnableTask implements Runnable
{

}
