package com.zalvavio.foundation.threads;

/**
 * Base of the foundation's own threads. The subclass's {@link #run()} is run on a
 * java.lang.Thread owned by this object, which leaves subclasses free to give
 * {@link #getName()} their own meaning and to use names Thread keeps final (stop()).
 */
public abstract class fThread implements Runnable {

    private final Thread myThread;

    public fThread() {
        myThread = new Thread(this);
    }

    /**
     * @return the java.lang.Thread that runs this object
     */
    public Thread getNative() {
        return myThread;
    }

    /**
     * @param thread
     *            a thread
     * @return true if thread is the one running this object
     */
    public boolean isThread(Thread thread) {
        return myThread == thread;
    }

    /**
     * @return the name of the running thread, unless a subclass says otherwise
     */
    public String getName() {
        return myThread.getName();
    }

    public void setName(String name) {
        myThread.setName(name);
    }

    public void setDaemon(boolean on) {
        myThread.setDaemon(on);
    }

    public void setPriority(int priority) {
        myThread.setPriority(priority);
    }

    /**
     * Starts the thread, which then calls {@link #run()}.
     */
    public void start() {
        myThread.start();
    }

    public boolean isAlive() {
        return myThread.isAlive();
    }

    /**
     * Sleeps the calling thread.
     * 
     * @param millis
     *            the time to sleep in ms
     * @throws InterruptedException
     *             if the calling thread is interrupted while sleeping
     */
    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
