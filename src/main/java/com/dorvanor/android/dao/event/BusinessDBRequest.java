/*
 * Base for one database job: holds its argument, runs dbOperation on it, and reports the result
 * through onDbOperationFinish. It runs without a transaction unless needTransaction is overridden.
 */
package com.dorvanor.android.dao.event;

public abstract class BusinessDBRequest<ARG, MODEL> {

	final ARG kArg;

	public BusinessDBRequest(ARG arg) {
		kArg = arg;
	}

	public ARG getArg() {
		return kArg;
	}

	/** 默认不需要作为一个事务进行数据库操作 */
	public boolean needTransaction() {
		return false;
	}

	/** 需要在数据库中进行的操作 */
	public abstract MODEL dbOperation(final ARG arg);

	/** 数据库操作执行完成后的回调 */
	public abstract void onDbOperationFinish(final ARG arg, final MODEL model);
}
