/*
 * Receives callbacks from the push SDK on the app's behalf. For each transmitted message it sends
 * feedback to the SDK and rebroadcasts the payload inside the app as a string extra. A new client
 * id is stored through PreferenceState and, when the configured GID is positive, sent to the
 * server through CommonProxy. Command results for tag setting and feedback only become log lines,
 * and the pid and online-state callbacks just log.
 */
package com.garmeren.android.plugin.getui;

import android.content.Context;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

public class GetuiIntentService extends GTIntentService {
    private static final String TAG = "GetuiIntentService";

    public GetuiIntentService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        CLog.i(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // Reports receipt to the SDK with the message's task and message ids under action id
        // 90001. The result is only logged, so a failed feedback call does not stop the payload
        // from being delivered below.
        boolean ret = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        CLog.i(TAG, "call sendFeedbackMessage = " + (ret ? "success" : "failed"));

        CLog.i(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid
                + "\npkg = " + pkg + "\ncid = " + cid);
        if (payload == null) {
            CLog.i(TAG, "receiver payload = null");
        } else {
            // Decodes with the platform default charset, so the payload is expected to be text in
            // that encoding.
            String data = new String(payload);
            CLog.i(TAG, "receiver payload = " + data);
            // The action is the app's package name plus a fixed suffix; for example, package
            // com.example gives com.example.push.action_push_message_receive. Receivers must
            // register that exact action and read the push_message extra.
            Intent intent = new Intent(context.getPackageName() + ".push.action_push_message_receive");
            intent.putExtra("push_message", data);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        CLog.i(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
        // Saved before any upload, so PushSDKCore.getPushId can return the id even when the upload
        // below is skipped.
        PreferenceState.saveClientID(context, clientid);
        // GID is checked for null first because comparing a null boxed value with 0 would throw.
        // When GID is null, zero or negative, the id stays local only.
        if (AppConfiguration.get().GID != null && AppConfiguration.get().GID > 0) {
            // The callback is empty, so the outcome of the upload is ignored here.
            CommonProxy.getInstance().setToken(clientid, new BaseCallback() {
                @Override
                public void callback() {
                }
            });
        }

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        CLog.i(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        CLog.i(TAG, "onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.getAction();

        // 10009: set-tag result, 10006: third-party feedback
        if (action == 10009) {
            // The casts rely on the SDK delivering a SetTagCmdMessage for 10009 and a
            // FeedbackCmdMessage for 10006. Any other action is only logged above.
            setTagResult((SetTagCmdMessage) cmdMessage);
        } else if ((action == 10006)) {
            feedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        // Starts as the generic failure text, so a code not listed in the switch, such as 20007,
        // still gets a message.
        String text = "设置标签失败, 未知异常";
        // The code arrives as a string and is parsed to an int to select the case.
        switch (Integer.valueOf(code)) {
            case 0:
                text = "设置标签成功";
                break;

            case 20001:
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;

            case 20002:
                text = "设置标签失败, 频率过快, 两次间隔应大于1s";
                break;

            case 20003:
                text = "设置标签失败, 标签重复";
                break;

            case 20004:
                text = "设置标签失败, 服务未初始化成功";
                break;

            case 20005:
                text = "设置标签失败, 未知异常";
                break;

            case 20006:
                text = "设置标签失败, tag 为空";
                break;

            case 20008:
                text = "还未登陆成功";
                break;

            case 20009:
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;

            case 20010:
                text = "已存 tag 超过限制";

            default:
                break;
        }

        CLog.i(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }

    /**
     * Logs every field of a feedback command result and acts on none of them.
     */
    private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        CLog.i(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result
                + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }

}
