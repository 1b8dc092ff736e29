/*
 * Gathers a DeviceData snapshot off the main thread and hands it to a subclass: collect starts an
 * AsyncTask, whose background step fills the data and whose post-execute step passes it to
 * callback.
 */
package com.meltelin.apphub.collect.device;

import android.content.Context;
import android.os.AsyncTask;

public abstract class DataCollector {

    public void collect(Context context) {
        // A new task is created per call, since one AsyncTask instance can run only once.
        new  CollectionTask(context).execute();
    }
    
    public abstract void callback(DeviceData data) ;
    
    private class CollectionTask extends AsyncTask<Void, Void, DeviceData> {
        
        private Context mContext;
        public CollectionTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected DeviceData doInBackground(Void... params) {
            DeviceData data = new DeviceData();
            data.updateData(mContext);
            return data;
        }
        
        @Override
        protected void onPostExecute(DeviceData result) {
            super.onPostExecute(result);
            callback(result);
        }
    }
}
