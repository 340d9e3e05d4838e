/*
 * Static wrapper around the helpdesk chat SDK: init configures ChatClient from manifest metadata
 * and keeps the service number in a static field. login fetches a username and token from the app
 * server and signs in with them. The other helpers log out, count unread messages, open the chat
 * screen or seed a welcome message. Every method that reads sIMServiceNumber relies on init having
 * run first, since only init assigns it.
 */
package com.meldatra.house.easemob;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.utils.SpHelper;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.easeui.util.IntentBuilder;

import java.util.List;
import java.util.UUID;

public class EaseMobHelper {

	public static final String TAG = EaseMobHelper.class.getSimpleName();
	/**
	 * Codes that login passes to SimpleCallback.onError: ERROR_NEED_TOAST with the server's
	 * message for a non-zero error code, and ERROR_NOT_NEED_TOAST when the request itself failed.
	 */
	public static final int ERROR_NEED_TOAST = -1;
	public static final int ERROR_NOT_NEED_TOAST = -2;

	/**
	 * Used as the conversation id for unread and history lookups and as the chat target; it is
	 * null until init reads it.
	 */
	private static String sIMServiceNumber;

	public static void init(Context context) {
		ChatClient.Options options = new ChatClient.Options();
		options.setConsoleLog(false);
		// An exception while reading metadata is swallowed, leaving both values unset, and
		// ChatClient init still runs.
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			//设置租户ID
			options.setTenantId("YOUR_TENANT_ID");
			options.setAppkey(appInfo.metaData.getString("EASEMOB_APP_KEY"));
			sIMServiceNumber = appInfo.metaData.getString("EASEMOB_IM_SERVICE_NUMBER");
		} catch (Exception e) {
		}
		if (ChatClient.getInstance().init(context, options)) {
			UIProvider.getInstance().init(context);
		}
	}

	/**
	 * If a login is already held, callback.onSuccess runs at once and null is returned; otherwise
	 * the returned observer is the subscription for the token request.
	 */
	public static BaseObserver<Object> login(List<BaseObserver> observers, final SimpleCallback callback) {
		BaseObserver<Object> observer = null;
		if (ChatClient.getInstance().isLoggedInBefore()) {
			callback.onSuccess();
		} else {
			//需要登录
			observer = NetRequest.create("https://app.example/app/ajax/easemob/token", new TypeReference<HttpResult<EaseMobLoginBean>>() {
			})
					.build()
					.compose(new ParserFunction<>())
					.map(new BusinessFunction<HttpResult<EaseMobLoginBean>, NullObject>() {
						@Override
						public NullObject onSuccess(HttpResult<EaseMobLoginBean> httpResult) {
							// Error code 0 means the token is usable; the SDK login then reports
							// through the same callback.
							if (httpResult.getErrorCode() == 0) {
								//正常
								EaseMobLoginBean easeMobLogin = httpResult.getData();
								String userName = easeMobLogin.getUsername();
								String token = easeMobLogin.getToken();
								ChatClient.getInstance().loginWithToken(userName, token, callback);
							} else {
								callback.onError(ERROR_NEED_TOAST, httpResult.getErrorMessage());
							}
							return NullObject.NULL_OBJECT;
						}
					})
					.subscribeWith(new BaseObserver<Object>(observers) {
						@Override
						public void onError(Throwable error) {
							super.onError(error);
							callback.onError(ERROR_NOT_NEED_TOAST, error.getMessage());
						}
					});
		}
		return observer;
	}

	public static boolean isLoggedInBefore() {
		return ChatClient.getInstance().isLoggedInBefore();
	}

	/**
	 * Without a held login nothing happens and the callback never fires.
	 */
	public static void logout(final SimpleCallback callback) {
		if (ChatClient.getInstance().isLoggedInBefore()) {
			ChatClient.getInstance().logout(true, callback);
		}
	}

	public static int getUnreadCount() {
		return ChatClient.getInstance().chatManager().getConversation(sIMServiceNumber).unreadMessagesCount();
	}

	public static void startSessionActivity(Context context) {
		Intent intent = new IntentBuilder(context)
				.setServiceIMNumber(sIMServiceNumber)
				.setTitleName("资金顾问")
				.setTargetClass(EaseMobActivity.class)
				.build();
		context.startActivity(intent);
	}

	/**
	 * Skips when the newest stored message is the welcome saved earlier, or when a session is
	 * already open. Otherwise it fetches the enterprise welcome, saves it as a received message
	 * and records its id. callback.onSuccess fires only after that save; SDK errors land in
	 * SimpleValueCallback's empty onError and are dropped.
	 */
	public static void initWelcomeAtFirst(final SimpleCallback callback) {
		//如果最后一条消息是已保存的欢迎消息, 说明已经初始化过
		List<Message> historyMessageList = ChatClient.getInstance().chatManager().getConversation(sIMServiceNumber).getAllMessages();
		if (!historyMessageList.isEmpty()) {
			Message lastMessage = historyMessageList.get(historyMessageList.size() - 1);
			if (TextUtils.equals(lastMessage.messageId(), SpHelper.getChatMessageID())) {
				return;
			}
		}
		// 获取当前sessionID
		ChatClient.getInstance().chatManager().getCurrentSessionId(sIMServiceNumber, new SimpleValueCallback() {
			@Override
			public void onSuccess(String value) {
				if (!TextUtils.isEmpty(value)) {//存在正在聊天的会话
					return;
				}
				// 异步获取企业欢迎语
				ChatClient.getInstance().chatManager().getEnterpriseWelcome(new SimpleValueCallback() {
					@Override
					public void onSuccess(String welcomeTip) {
						Message message = Message.createReceiveMessage(Message.Type.TXT);
						EMTextMessageBody messageBody = new EMTextMessageBody(welcomeTip);
						// 设置发送人
						message.setFrom(sIMServiceNumber);
						message.addBody(messageBody);
						message.setMessageTime(System.currentTimeMillis());
						message.setStatus(Message.Status.SUCCESS);
						// The random id is stored in SpHelper next, so a later call can recognise
						// this message as the last one.
						message.setMsgId(UUID.randomUUID().toString());
						// 保存到本地消息数据库
						ChatClient.getInstance().chatManager().saveMessage(message);
						SpHelper.setChatMessageID(message.messageId());
						callback.onSuccess();
					}
				});
			}
		});
	}

	private static class SimpleValueCallback implements ValueCallBack<String> {
		@Override
		public void onSuccess(String value) {
		}

		@Override
		public void onError(int error, String errorMsg) {
		}
	}

	public static class SimpleCallback implements Callback {

		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(int code, String error) {
		}

		@Override
		public void onProgress(int progress, String status) {
		}
	}
}
