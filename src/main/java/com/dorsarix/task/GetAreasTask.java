/*
 * Fetches the area list from the server. On success it parses it, stores the raw JSON in Config,
 * puts the parsed Areas on the application and finally notifies the optional listener.
 */
package com.dorsarix.task;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorsarix.WuliApplication;
import com.dorsarix.bean.Areas;
import com.dorsarix.cache.Config;
import com.dorsarix.dataparser.DataParser;
import com.dorsarix.network.NetworkResult;
import com.dorsarix.network.WuliNetwork;
import com.dorsarix.util.SysUtil;

public class GetAreasTask extends AsyncTask<Void, Void, NetworkResult> {
    
    private GetAreasListener mListener;

    public interface GetAreasListener {
        void success(Areas success);
    }
    
    public GetAreasTask(GetAreasListener listener) {
        mListener = listener;
    }
    
    /**
     * Leaves mListener null, which onPostExecute checks, so the areas are still cached and stored
     * without a callback.
     */
    public GetAreasTask() {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected NetworkResult doInBackground(Void... params) {
        return WuliNetwork.getInstance().areas(null);
    }
    
    @Override
    protected void onPostExecute(NetworkResult result) {
        if ("0".equals(result.getCode())) {
            JSONObject js = (JSONObject)result.getData();
            Areas areas = DataParser.parserAreas(js);
            Config.getInstance().setAreas(js.toJSONString());
            WuliApplication.getInstance().setAreas(areas);
            if (mListener != null) {
                mListener.success(areas);
            }
        } else {
            // Failures show the server message and never reach the listener.
            SysUtil.alert(WuliApplication.mActivateActivity, result.getMessage());
        }
    }

}
