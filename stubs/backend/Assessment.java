/*
 * Part of the replacement backend (see BackendServer): the health assessment, AveDeskRecord, computed
 * from the account's study records (Records).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Assessment {

    private final Accounts accounts;
    private final Records records;

    public Assessment(BackendServer server, Accounts accounts, Records records) {
        this.accounts = accounts;
        this.records = records;
        server.method("AveDeskRecord", this::aveDeskRecord);
    }

    /**
     * The page-th window of "day" calendar days going back from today (page 1 ends today): every date
     * of the window from the account's first study day on, oldest first, with its minutes and reminds
     * (0 on days without study); the averages per listed day, the posture score (mean of the study
     * days' scores, 100 with none) and the pie's slices a (minutes) and b (reminds). A window older
     * than the first study day lists no day.
     */
    private Object aveDeskRecord(Map<String, String> params) throws BackendServer.Failure {
        Records.Book book = records.book(accounts.check(params));
        int page = number(params.get("page"));
        int day = number(params.get("day"));
        long now = System.currentTimeMillis();
        long from = Records.dayStart(now, -(page * day - 1));
        long to = Records.dayStart(now, -(page - 1) * day + 1);
        long first = Long.MAX_VALUE;
        synchronized (book) {
            for (Records.Segment segment : book.segments) {
                first = Math.min(first, segment.start);
            }
        }
        Map<String, Records.Day> studied = new HashMap<>();
        for (Records.Day d : Records.days(book, from, to)) {
            studied.put(d.date, d);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        JSONArray list = new JSONArray();
        int minutes = 0;
        int reminds = 0;
        int scores = 0;
        for (int i = 0; first != Long.MAX_VALUE && i < day; i++) {
            long start = Records.dayStart(from, i);
            if (start < Records.dayStart(first, 0)) {
                continue;
            }
            String date = format.format(new Date(start));
            Records.Day d = studied.get(date);
            JSONObject item = new JSONObject(true);
            item.put("date", date);
            item.put("totleTiming", d == null ? 0 : d.minutes);
            item.put("totleCount", d == null ? 0 : d.reminds);
            list.add(item);
            if (d != null) {
                minutes += d.minutes;
                reminds += d.reminds;
                scores += d.score();
            }
        }
        JSONObject record = new JSONObject(true);
        record.put("listDayRecord", list);
        record.put("aveTiming", list.isEmpty() ? 0 : minutes / list.size());
        record.put("aveCount", list.isEmpty() ? 0 : reminds / list.size());
        record.put("currentScore", studied.isEmpty() ? 100 : scores / studied.size());
        record.put("a", minutes);
        record.put("b", reminds);
        JSONObject result = new JSONObject(true);
        result.put("mRecord", record);
        return result;
    }

    private static int number(String value) throws BackendServer.Failure {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new BackendServer.Failure("参数错误");
    }
}
