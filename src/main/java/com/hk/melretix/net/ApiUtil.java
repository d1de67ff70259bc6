/*
 * Static helpers that turn server JSON replies into app objects. getJSON unwraps the reply
 * envelope: it shows a toast for a real error message and otherwise returns the "result" object,
 * or null. The other methods take such a result object. parserUserInfo rebuilds and installs the
 * global HkUserSession, and the remaining parsers flatten record arrays into lists. Values are
 * read with the org.json opt accessors, so a missing key yields 0 or an empty string instead of an
 * exception.
 */
package com.hk.melretix.net;

import android.content.Context;
import android.text.TextUtils;

import com.hk.melretix.bean.DeskStatus;
import com.hk.melretix.bean.HealthBean;
import com.hk.melretix.bean.HistoryInfo;
import com.hk.melretix.bean.StudyInfo;
import com.hk.melretix.sds.HkUserSession;
import com.hk.melretix.util.HLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtil {

    private static final String TAG = "ApiUtil";

    /**
     * Returns null for empty input, for malformed JSON (the exception is printed), for a reply
     * carrying an error, and for a reply without a "result" object.
     */
    public static JSONObject getJSON(Context mContext, String json) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject item = new JSONObject(json);
                String error = item.optString("error");
                jsonObject = item.optJSONObject("result");
                // The error check runs before the result check, so an error reply shows its toast
                // even when it also carries a result. The literal "null", which optString gives
                // for a JSON null, counts as no error, so {"error":null,"result":{}} returns the
                // empty result object.
                if (!TextUtils.isEmpty(error) && !error.equals("null")) {
                    HLog.toastShort(mContext, error);
                    return null;
                }
                if (jsonObject == null) {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public static void parserUserInfo(JSONObject jsonObj,String sessionID) {

        // The static sessionID changes only when a non-empty id is passed; otherwise the previous
        // one stays.
        if(!TextUtils.isEmpty(sessionID)){
            HkUserSession.sessionID = sessionID;
        }

        // A new session replaces the old one whole, so any field missing from appUserInfoResult
        // falls back to a new session's default instead of keeping the old value.
        HkUserSession session = new HkUserSession();
        // A profile refresh (no sessionID) keeps the SDS login of the session it replaces.
        session.setLogin(sessionID == null && HkUserSession.getSession() != null && HkUserSession.getSession().isLogin());
        session.setHkToken(jsonObj.optString("msgToken"));
        session.setIsBindMobile(jsonObj.optString("isBindMobile"));
        JSONObject obj = jsonObj.optJSONObject("appUserInfoResult");
        if (obj != null) {
            session.setUserId(obj.optString("id"));
            session.setNickName(obj.optString("nickName"));
            session.setAge(obj.optString("age"));
            session.setBirthday(obj.optString("birthday"));
            session.setUserImg(obj.optString("userImg"));
            session.setHeight(obj.optString("height"));
            session.setWeight(obj.optString("weight"));
            session.setGender(obj.optString("gender"));
            session.setCity(obj.optString("city"));
            session.setHealthBean(obj.optString("healthBean"));
        }
        // The session is installed before the log line because the log reads the birthday back
        // through getSession.
        HkUserSession.setSession(session);
        HLog.e(TAG,"parserUserInfo","getBirthday="+HkUserSession.getSession().getBirthday());
    }

    /**
     * Returns {score, maxDuration, maxRemind}. Both lists are cleared first so they hold only this
     * reply, and they grow in step, so index i of listCalendar is the date of listAllHistory entry
     * i.
     */
    public static int[] parserMixDeskRecord(JSONObject jsonObj, ArrayList<HistoryInfo> listAllHistory, ArrayList<String> listCalendar){

        int score = 0;
        int maxDuration = 0;
        int maxRemind = 0;
        listAllHistory.clear();
        listCalendar.clear();

        JSONArray jsa = jsonObj.optJSONArray("recordList");
        if(jsa != null){
            for(int i = 0;i < jsa.length();i ++){
                JSONObject childJSON = jsa.optJSONObject(i);
                // 获取当天 健康指数、总时长、总提醒次数
                HistoryInfo historyInfo = new HistoryInfo();
                String date = childJSON.optString("date");
                // Takes the characters from index 8 on and drops one leading zero, so a date
                // ending "05" gives day "5", while "10" and "15" stay as they are.
                String day = date.substring(8,date.length());
                if(day.startsWith("0")){
                    day = day.replaceFirst("0", "");
                }
                int totleTiming = childJSON.optInt("totleTiming");
                int totleCount = childJSON.optInt("totleCount");

                // 获取当月最大时长和最大提醒次数
                if(maxDuration < totleTiming){
                    maxDuration = totleTiming;
                }
                if(maxRemind < totleCount){
                    maxRemind = totleCount;
                }

                historyInfo.setDate(date);
                historyInfo.setDay(day);
                historyInfo.setDuration(totleTiming);
                historyInfo.setRemind(totleCount);

                // The score is overwritten on each pass, so the returned score belongs to the last
                // record in the array.
                score = childJSON.optInt("score");
                historyInfo.setScore(score);
                //获取当天详细时间段用眼统计
                JSONArray jsaStudy = childJSON.optJSONArray("listTimeRecord");
                if(jsaStudy != null && jsaStudy.length() > 0){
                    for(int j = 0;j < jsaStudy.length();j ++){
                        JSONObject item = jsaStudy.optJSONObject(j);
                        StudyInfo studyInfo = new StudyInfo();
                        studyInfo.setDuration(item.optInt("timming"));
                        studyInfo.setRemind(item.optInt("count"));
                        studyInfo.setStartTime(item.optString("startDate"));
                        studyInfo.setEndTime(item.optString("endDate"));
                        historyInfo.getStudyList().add(studyInfo);
                    }
                }
                listAllHistory.add(historyInfo);
                listCalendar. add(date);
            }
        }
        return new int[]{score,maxDuration,maxRemind};
    }

    /**
     * Flattens per-day groups into one list, giving each entry its group's date. isFirst marks
     * only the first entry of each day, so a day with three items gives true, false, false.
     */
    public static ArrayList<DeskStatus> listDeskRecord(JSONObject jsonObj){
        ArrayList<DeskStatus> listAllHistory = new ArrayList<>();
        JSONArray jsa = jsonObj.optJSONArray("deskRecord");
        if(jsa != null){
            for(int i = 0;i < jsa.length();i ++){
                JSONObject childJSON = jsa.optJSONObject(i);
                String date = childJSON.optString("date");
                JSONArray listJSA = childJSON.optJSONArray("list");
                if(listJSA != null){
                    for(int j = 0;j < listJSA.length();j ++){
                        DeskStatus deskStatus = new DeskStatus();
                        JSONObject itemJSON = listJSA.optJSONObject(j);
                        if(j == 0){
                            deskStatus.isFirst = true;
                        }else{
                            deskStatus.isFirst = false;
                        }
                        deskStatus.id = itemJSON.optInt("id");
                        deskStatus.date = date;
                        deskStatus.createDate = itemJSON.optString("createDate");
                        deskStatus.info = itemJSON.optString("info");
                        deskStatus.method = itemJSON.optString("method");
                        listAllHistory.add(deskStatus);
                    }
                }
            }
        }
        return listAllHistory;
    }


    /**
     * Creates one HealthBean per array element in order; returns an empty list when the key is
     * missing.
     */
    public static ArrayList<HealthBean> listHealthBeanRecord(JSONObject jsonObj){
        ArrayList<HealthBean> listHealthBeans = new ArrayList<>();

        JSONArray jsa = jsonObj.optJSONArray("listHealthBean");
        if(jsa != null){
            for(int i = 0;i < jsa.length();i ++){
                JSONObject childJSON = jsa.optJSONObject(i);
                HealthBean healthBean = new HealthBean();
                healthBean.id = childJSON.optInt("id");
                healthBean.createDate = childJSON.optString("createDate");
                healthBean.method = childJSON.optString("method");
                healthBean.info = childJSON.optString("info");
                listHealthBeans.add(healthBean);
            }
        }
        return listHealthBeans;
    }
}
