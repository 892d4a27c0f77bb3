/*
 * Starts the task on AsyncTask's shared thread-pool executor when Utili.isHoneycombAndUp() is
 * true, so tasks run in parallel; otherwise it falls back to plain execute().
 */
package com.daltelor.stream.utili;

import android.os.AsyncTask;

import com.daltelor.stream.Utili;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>     
{

    public void executeOnThreadPool(Params... params){

        if (Utili.isHoneycombAndUp()){
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }else{
            this.execute(params);
        }
    }
}
