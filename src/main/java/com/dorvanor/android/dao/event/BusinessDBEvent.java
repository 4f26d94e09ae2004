/*
 * Runs database requests off the caller's thread. sendDbRequest wraps a BusinessDBRequest in a
 * Message tagged with the DB event type. handlerMessage unpacks that message, runs dbOperation
 * (inside an ActiveAndroid transaction when needTransaction says so) and hands the result to
 * onDbOperationFinish.
 */
package com.dorvanor.android.dao.event;

import android.os.Message;

import com.activeandroid.ActiveAndroid;

public class BusinessDBEvent extends BusinessEvent {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void handlerMessage(Message msg) {
		BusinessDBRequest request = (BusinessDBRequest) msg.obj;
		Object arg = request.getArg();
		Object dbResult = null;

		/** 如果需要事务，在事务中调用dbOperation完成数据库操作 */
		if (request.needTransaction()) {
			ActiveAndroid.beginTransaction();
			try {
				dbResult = request.dbOperation(arg);
				ActiveAndroid.setTransactionSuccessful();
			} finally {
				// Ending the transaction in finally rolls it back if dbOperation throws, because
				// setTransactionSuccessful is then skipped; the exception still propagates and
				// onDbOperationFinish is not reached.
				ActiveAndroid.endTransaction();
			}
		}
		/** 否则调用dbOperation完成数据库操作 */
		else {
			dbResult = request.dbOperation(arg);
		}

		/** 通知子类处理dbOperation的返回结果 */
		request.onDbOperationFinish(arg, dbResult);
	}

	/** 发送数据库请求 */
	public static void sendDbRequest(BusinessDBRequest request) {
		Message msg = BusinessEventHandlerThread.getMessage(BusinessEventType.DB);
		msg.obj = request;
		msg.sendToTarget();
	}
}
