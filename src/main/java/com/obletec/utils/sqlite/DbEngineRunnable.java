/*
 * Base for jobs run by DbEngine: run does the work on a pool thread and is empty here, and
 * startOnMainThread posts runOnMainThread to the handler that runAsync set; without a handler
 * nothing is posted.
 */
package com.obletec.utils.sqlite;

import android.os.Handler;

public class DbEngineRunnable implements Runnable
{
    protected Handler mainThreadHandler;

    public Handler getMainThreadHandler()
    {
        return mainThreadHandler;
    }

    public void setMainThreadHandler(Handler mainThreadHandler)
    {
        this.mainThreadHandler = mainThreadHandler;
    }

    public void run()
    {

    }

    protected void startOnMainThread()
    {
        if (mainThreadHandler != null)
        {
            mainThreadHandler.post(new Runnable()
            {
                public void run()
                {
                    runOnMainThread();
                }
            });
        }
    }

    protected void runOnMainThread()
    {

    }
}
