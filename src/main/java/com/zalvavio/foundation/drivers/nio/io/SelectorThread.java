package com.zalvavio.foundation.drivers.nio.io;

import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread that waits on a Selector for the channels registered with it and calls their
 * handlers: {@link Channel#handleRead()} when one is readable, {@link Channel#handleWrite()} when
 * one is writable.
 * <p>
 * Interest is one-shot: the operations a channel was selected for are removed from its interest
 * before its handler runs, and the channel registers again when it wants the next event. Changes
 * made on this thread take effect at once (RegisterImmediateChannelInterest); changes made on
 * other threads are queued, in order, and applied by this thread before it next waits
 * (RegisterDelayedChannelInterest, UnRegisterDelayedChannelInterest).
 * </p>
 */
public class SelectorThread extends fThread
{
    /**
     * A queued change of one channel's interest in one operation: added or removed, as set last
     * before the change is applied.
     */
    public static final class InterestModifier implements Runnable
    {
        private final SelectorThread mySelectorThread;
        private final SocketChannel myChannel;
        private final int myOperation;
        private volatile boolean isAdd = true;

        public InterestModifier(SelectorThread selectorThread, SocketChannel channel, int operation)
        {
            mySelectorThread = selectorThread;
            myChannel = channel;
            myOperation = operation;
        }

        /**
         * @param add true to add the operation to the channel's interest, false to remove it
         */
        public void setAdd(boolean add)
        {
            isAdd = add;
        }

        @Override
        public void run()
        {
            mySelectorThread.changeInterest(myChannel, myOperation, isAdd);
        }
    }

    private final Selector mySelector;
    private final ConcurrentLinkedQueue<Runnable> myTasks = new ConcurrentLinkedQueue<Runnable>();
    private volatile boolean isRunning = true;

    /**
     * Opens the selector and starts the thread.
     *
     * @param name the thread's name
     * @throws IOException if the selector cannot be opened
     */
    public SelectorThread(String name) throws IOException
    {
        mySelector = Selector.open();
        setName(name);
        setDaemon(true);
        start();
    }

    /**
     * Registers the channel with this thread, with the given interest, the handler being the
     * channel's {@link Channel}. The registration is queued, so interest changes queued later
     * apply after it.
     */
    public void RegisterDelayedChannelInterest(SocketChannel channel, int operations, Channel handler)
    {
        invoke(() -> register(channel, operations, handler));
    }

    /**
     * Queues a change of a channel's interest.
     */
    public void RegisterDelayedChannelInterest(InterestModifier modifier)
    {
        invoke(modifier);
    }

    /**
     * Queues a change of a channel's interest; the modifier says it is a removal.
     */
    public void UnRegisterDelayedChannelInterest(InterestModifier modifier)
    {
        invoke(modifier);
    }

    /**
     * Adds the operation to the channel's interest at once. Only this thread may make immediate
     * changes; a call from another thread is queued instead.
     */
    public void RegisterImmediateChannelInterest(SocketChannel channel, int operation)
    {
        if (isThread(Thread.currentThread()))
        {
            changeInterest(channel, operation, true);
        }
        else
        {
            invoke(() -> changeInterest(channel, operation, true));
        }
    }

    /**
     * Runs the task on this thread, before it next waits for events.
     */
    protected void invoke(Runnable task)
    {
        myTasks.add(task);
        mySelector.wakeup();
    }

    /**
     * Stops the thread; it closes the selector (not the channels) as it ends.
     */
    public void signalClose()
    {
        isRunning = false;
        mySelector.wakeup();
    }

    private void register(SocketChannel channel, int operations, Channel handler)
    {
        try
        {
            channel.register(mySelector, operations, handler);
        }
        catch (ClosedChannelException | CancelledKeyException e)
        {
            // closed before it could be registered: nothing to watch
        }
    }

    private void changeInterest(SocketChannel channel, int operation, boolean add)
    {
        SelectionKey key = channel.keyFor(mySelector);
        if (key == null || !key.isValid())
        {
            return;
        }
        try
        {
            int interest = key.interestOps();
            key.interestOps(add ? (interest | operation) : (interest & ~operation));
        }
        catch (CancelledKeyException e)
        {
            // the channel closed meanwhile
        }
    }

    private void runTasks()
    {
        // only the tasks queued so far: a task that queues another does not keep this thread here
        for (int count = myTasks.size(); count > 0; count--)
        {
            Runnable task = myTasks.poll();
            if (task == null)
            {
                return;
            }
            try
            {
                task.run();
            }
            catch (Throwable t)
            {
                fConstants.logger.warn("NIO> " + getName() + " task failed", t);
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (isRunning)
            {
                try
                {
                    mySelector.select();
                    runTasks();
                    Iterator<SelectionKey> keys = mySelector.selectedKeys().iterator();
                    while (keys.hasNext())
                    {
                        SelectionKey key = keys.next();
                        keys.remove();
                        dispatch(key);
                    }
                }
                catch (IOException e)
                {
                    if (isRunning)
                    {
                        fConstants.logger.error("NIO> " + getName() + " selector failed", e);
                    }
                }
            }
        }
        finally
        {
            try
            {
                mySelector.close();
            }
            catch (IOException e)
            {
                // closing anyway
            }
        }
    }

    private void dispatch(SelectionKey key)
    {
        Channel channel = (Channel) key.attachment();
        int ready;
        try
        {
            if (!key.isValid())
            {
                return;
            }
            ready = key.readyOps();
            key.interestOps(key.interestOps() & ~ready);
        }
        catch (CancelledKeyException e)
        {
            return;
        }
        try
        {
            if ((ready & SelectionKey.OP_READ) != 0)
            {
                channel.handleRead();
            }
            if ((ready & SelectionKey.OP_WRITE) != 0 && key.isValid())
            {
                channel.handleWrite();
            }
        }
        catch (Throwable t)
        {
            fConstants.logger.warn("NIO> " + getName() + " channel handler failed", t);
        }
    }
}
