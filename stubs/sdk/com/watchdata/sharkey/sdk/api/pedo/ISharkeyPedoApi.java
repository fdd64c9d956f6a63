// Stand-in for the Sharkey band SDK's pedometer API (com.watchdata.sharkey.sdk).
package com.watchdata.sharkey.sdk.api.pedo;

import com.watchdata.sharkey.sdk.api.comm.bean.PedoData;
import com.watchdata.sharkey.sdk.api.pedo.bean.SportsRes;

public interface ISharkeyPedoApi {
    /** @param height cm, @param weight kg */
    SportsRes getSportsRes(PedoData data, int height, int weight);
}
