/*
 * Part of the replacement backend (see BackendServer): each account's study records, the one store
 * behind the history, assessment, desk-status and health-bean methods. Study segments (start, end,
 * reminds) make the days; notes are the desk records and health-bean records (info, method,
 * createDate, seen). A new account starts with the records of stubs/backend/records.json, dated
 * back from the moment the server started ("ago" in minutes), so the current month has days.
 * Other parts reach the store with Records.of(server) and add their methods on the same books.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Records {

    /** The method of health-bean notes; every other note is a desk record. */
    public static final String HEALTH_BEAN = "健康豆";

    /** One study session at the desk; end 0 while it is still going on. */
    public static class Segment {
        public long start;
        public long end;
        public int reminds;

        public int minutes(long now) {
            return (int) (((end == 0 ? now : end) - start) / 60000);
        }
    }

    /** One desk record or health-bean record. */
    public static class Note {
        public int id;
        public long time;
        public String method;
        public String info;
        public boolean seen;

        public boolean isHealthBean() {
            return HEALTH_BEAN.equals(method);
        }
    }

    /** One account's records; lock on it while reading or changing them. */
    public static class Book {
        public final List<Segment> segments = new ArrayList<>();
        public final List<Note> notes = new ArrayList<>();
    }

    /** The sum of one calendar day's segments. */
    public static class Day {
        public String date;
        public int minutes;
        public int reminds;
        public final List<Segment> segments = new ArrayList<>();

        /** Posture score of the day: 100, less two for each remind, not below 0. */
        public int score() {
            return Math.max(0, 100 - 2 * reminds);
        }
    }

    private static final Map<BackendServer, Records> ALL = new WeakHashMap<>();

    private final Accounts accounts;
    private final long started = System.currentTimeMillis();
    private final JSONObject starting;
    private final Map<String, Book> books = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);

    public Records(BackendServer server, Accounts accounts) {
        this.accounts = accounts;
        File file = new File(System.getProperty("backend.records", "stubs/backend/records.json"));
        try {
            starting = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (ALL) {
            ALL.put(server, this);
        }
        server.method("MixDeskRecord", this::mixDeskRecord);
        server.method("LearnTiming", this::learnTiming);
    }

    /** The store installed on this server. */
    public static Records of(BackendServer server) {
        synchronized (ALL) {
            return ALL.get(server);
        }
    }

    /** The account's records, made from the starting records the first time. */
    public Book book(Accounts.User user) {
        return books.computeIfAbsent(user.id, id -> fill(new Book()));
    }

    /** The records of the account that the request's msgToken belongs to. */
    public Book book(Map<String, String> params) throws BackendServer.Failure {
        return book(accounts.check(params));
    }

    /** A new note for the account, unseen, at the given time. */
    public Note addNote(Book book, long time, String method, String info) {
        Note note = new Note();
        note.id = ids.getAndIncrement();
        note.time = time;
        note.method = method;
        note.info = info;
        synchronized (book) {
            book.notes.add(note);
        }
        return note;
    }

    /** The days from..to (times) that have segments, oldest first. */
    public static List<Day> days(Book book, long from, long to) {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Day> days = new TreeMap<>();
        synchronized (book) {
            for (Segment segment : book.segments) {
                if (segment.start < from || segment.start >= to) {
                    continue;
                }
                String date = format.format(new Date(segment.start));
                Day day = days.computeIfAbsent(date, d -> new Day());
                day.date = date;
                day.minutes += segment.minutes(now);
                day.reminds += segment.reminds;
                day.segments.add(segment);
            }
        }
        for (Day day : days.values()) {
            day.segments.sort((a, b) -> Long.compare(a.start, b.start));
        }
        return new ArrayList<>(days.values());
    }

    /** Midnight of the day of time, moved by the given days. */
    public static long dayStart(long time, int addDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTimeInMillis();
    }

    /** This month's study days with their segments, and the count of unseen desk records. */
    private Object mixDeskRecord(Map<String, String> params) throws BackendServer.Failure {
        Book book = book(params);
        long now = System.currentTimeMillis();
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(dayStart(now, 0));
        month.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        JSONArray recordList = new JSONArray();
        for (Day day : days(book, month.getTimeInMillis(), dayStart(now, 1))) {
            JSONObject item = new JSONObject(true);
            item.put("date", day.date);
            item.put("totleTiming", day.minutes);
            item.put("totleCount", day.reminds);
            item.put("score", day.score());
            JSONArray times = new JSONArray();
            for (Segment segment : day.segments) {
                JSONObject time = new JSONObject(true);
                time.put("startDate", hm.format(new Date(segment.start)));
                time.put("endDate", segment.end == 0 ? "" : hm.format(new Date(segment.end)));
                time.put("timming", segment.minutes(now));
                time.put("count", segment.reminds);
                times.add(time);
            }
            item.put("listTimeRecord", times);
            recordList.add(item);
        }
        int unseen = 0;
        synchronized (book) {
            for (Note note : book.notes) {
                if (!note.isHealthBean() && !note.seen) {
                    unseen++;
                }
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("recordList", recordList);
        result.put("number", unseen);
        return result;
    }

    /** Today's study: when the first session of today began, and the reminds of today. */
    private Object learnTiming(Map<String, String> params) throws BackendServer.Failure {
        Book book = book(params);
        long now = System.currentTimeMillis();
        JSONObject result = new JSONObject(true);
        int reminds = 0;
        for (Day day : days(book, dayStart(now, 0), dayStart(now, 1))) {
            result.put("startDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(day.segments.get(0).start)));
            reminds = day.reminds;
        }
        result.put("number", reminds);
        return result;
    }

    private Book fill(Book book) {
        for (Object o : starting.getJSONArray("segments")) {
            JSONObject item = (JSONObject) o;
            Segment segment = new Segment();
            segment.start = started - item.getLongValue("ago") * 60000;
            segment.end = item.containsKey("minutes") ? segment.start + item.getLongValue("minutes") * 60000 : 0;
            segment.reminds = item.getIntValue("reminds");
            book.segments.add(segment);
        }
        for (Object o : starting.getJSONArray("notes")) {
            JSONObject item = (JSONObject) o;
            Note note = addNote(book, started - item.getLongValue("ago") * 60000, item.getString("method"), item.getString("info"));
            note.seen = item.getBooleanValue("seen");
        }
        return book;
    }
}
