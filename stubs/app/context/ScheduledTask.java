// Stand-in for the shrunk coroutine library's timed block (the Runnable given to invokeOnTimeout).
package app.context;

public interface ScheduledTask extends Runnable {
}
