/*
 * Receives server-stored measurements as a list typed by the caller's generic T, with a
 * DataTypeEnum naming the kind.
 */
package cn.jalvovio.lib.listeners;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.model.DataBean;

import java.util.ArrayList;

/**
 * 服务器测量数据查询结果
 */
public interface MiaoQueryApiDataListener {
    <T extends DataBean> void onApiDataResponse(DataTypeEnum dataType, ArrayList<T> list);

    void onError(int code, String msg);
}
