/*
 * Plain stand-in for the mtop gateway SDK (not served): the gateway client. It keeps the user's session and
 * builds calls, which the stand-in cloud (cloud.IotCloud) answers.
 */
package mtopsdk.mtop.intf;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import mtopsdk.mtop.domain.MtopRequest;

public class Mtop {

    private static final Mtop INSTANCE = new Mtop();

    Context context;
    String sid;
    String userId;

    /** The one client; a non-null context is kept for the network check. */
    public static Mtop instance(Context context) {
        if (context != null) {
            INSTANCE.context = context.getApplicationContext();
        }
        return INSTANCE;
    }

    public void registerSessionInfo(String sid, String userId) {
        this.sid = sid;
        this.userId = userId;
    }

    public MtopBuilder build(MtopRequest request, String appKey) {
        return new MtopBuilder(this, request, appKey);
    }

    /**
     * A data object: its API_NAME, VERSION and NEED_ECODE properties name the call, the other properties
     * are its data.
     */
    public MtopBuilder build(Object inputDo, String appKey) {
        MtopRequest request = new MtopRequest();
        if (inputDo != null) {
            JSONObject data = (JSONObject) JSON.toJSON(inputDo);
            request.setApiName((String) data.remove("API_NAME"));
            request.setVersion((String) data.remove("VERSION"));
            request.setNeedEcode(Boolean.TRUE.equals(data.remove("NEED_ECODE")));
            request.setData(data.toJSONString());
        }
        return new MtopBuilder(this, request, appKey);
    }
}
