/*
 * Part of the replacement backend (see BackendServer): the user's feedback (guestbook) with its
 * replies, and the settings screen's info pages (tlxy/518, 519, 523.jhtml).
 * Replies: the service answers each entry itself (a reply quoting it), at the first NewGuestBookNum
 * after the entry came, so the answer arrives later than the entry as a staff answer would; it stays
 * unread until the app reports it read with getGuestBookNum.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Feedback {

    /** One feedback entry of a user and the replies it got. */
    static class Entry {
        int id;
        String date;
        String content;
        final List<String[]> replies = new ArrayList<>();
        boolean read;
    }

    private final Map<String, List<Entry>> byUser = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public Feedback(BackendServer server, Accounts accounts) {
        server.method("guestbook", params -> {
            String content = params.get("content");
            if (content == null || content.isEmpty()) {
                throw new BackendServer.Failure("请输入您的意见或建议");
            }
            List<Entry> entries = entries(accounts.check(params).id);
            synchronized (entries) {
                Entry entry = new Entry();
                entry.id = lastId.incrementAndGet();
                entry.date = now();
                entry.content = content;
                entries.add(entry);
                JSONObject result = new JSONObject();
                result.put("id", entry.id);
                return result;
            }
        });
        server.method("myguestbook", params -> {
            List<Entry> entries = entries(accounts.check(params).id);
            JSONArray list = new JSONArray();
            synchronized (entries) {
                for (Entry entry : entries) {
                    JSONObject item = new JSONObject(true);
                    item.put("id", entry.id);
                    item.put("date", entry.date);
                    item.put("content", entry.content);
                    JSONArray replies = new JSONArray();
                    for (String[] reply : entry.replies) {
                        JSONObject r = new JSONObject(true);
                        r.put("date", reply[0]);
                        r.put("reply", reply[1]);
                        replies.add(r);
                    }
                    item.put("replies", replies);
                    list.add(item);
                }
            }
            JSONObject result = new JSONObject();
            result.put("listGuestBook", list);
            return result;
        });
        server.method("NewGuestBookNum", params -> {
            List<Entry> entries = entries(accounts.check(params).id);
            int unread = 0;
            synchronized (entries) {
                for (Entry entry : entries) {
                    if (entry.replies.isEmpty()) {
                        entry.replies.add(new String[]{now(), "已收到您的反馈：“" + entry.content + "”，我们会尽快处理。"});
                    }
                    if (!entry.read) {
                        unread++;
                    }
                }
            }
            JSONObject result = new JSONObject(true);
            result.put("num", unread);
            result.put("isOpen", unread > 0);
            return result;
        });
        // The app reports the entry of the last reply it showed: replies up to that entry are read.
        server.method("getGuestBookNum", params -> {
            List<Entry> entries = entries(accounts.check(params).id);
            int id;
            try {
                id = Integer.parseInt(String.valueOf(params.get("id")));
            } catch (NumberFormatException e) {
                throw new BackendServer.Failure("参数错误");
            }
            synchronized (entries) {
                for (Entry entry : entries) {
                    if (entry.id <= id) {
                        entry.read = true;
                    }
                }
            }
            return new JSONObject();
        });
        info(server, "/tlxy/518.jhtml", "健康豆使用说明", "保持良好坐姿学习即可获得健康豆，健康豆记录可在首页查看。");
        info(server, "/tlxy/519.jhtml", "关于我们", "学习桌App：记录学习时长与坐姿提醒，帮助孩子养成健康的学习习惯。");
        info(server, "/tlxy/523.jhtml", "使用说明", "首次使用请先配网绑定学习桌，之后在首页查看每天的学习记录。");
    }

    private List<Entry> entries(String userId) {
        return byUser.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static void info(BackendServer server, String path, String title, String text) {
        byte[] html = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        server.page(path, (exchange, params, files) -> BackendServer.send(exchange, 200, "text/html; charset=utf-8", html));
    }
}
