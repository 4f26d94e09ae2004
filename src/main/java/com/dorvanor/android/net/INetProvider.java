package com.dorvanor.android.net;

/**
 * 联网线程
 * 
 * **/
public interface INetProvider {
	//添加请求，设置为优先级高
	void addRequest(INetRequest req);

	//添加请求，设置是否同步
	void addRequest(INetRequest req, boolean syncEnable);

	//添加请求，设置请求优先级
	void addRequest(INetRequest req, int priority);

	//添加请求，设置请求优先级，设置是否同步
	void addRequest(INetRequest req, int priority, boolean syncEnable);

	//清除以添加的请求
	void cancel();

	//停止工作
	void stop();
}
