/*
 * Abstract WebViewClient whose subclasses report a bind outcome through one of two listeners: one
 * takes a result code only, the other a result code plus the bound device number.
 */
package cn.jalvovio.lib;

import android.webkit.WebViewClient;

import cn.jalvovio.lib.listeners.WebBindResultListener;
import cn.jalvovio.lib.listeners.WebBindResultNewListener;

/**
 * 绑定设备网页的 WebViewClient，通过监听返回绑定结果。
 */
public abstract class MiaoWebViewClient extends WebViewClient {

    public abstract void setWebBindResultListener(WebBindResultListener listener);

    public abstract void setWebBindResultNewListener(WebBindResultNewListener listener);
}
