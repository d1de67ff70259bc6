/*
 * Part of the replacement backend (see BackendServer): the desk records and health-bean records of the
 * record store (Records), newest first. Methods: listDeskRecord (an array, paged; what it lists is marked
 * seen, so MixDeskRecord's "number" drops), listHealthBeanDeskRecord ({listHealthBean}), closeHealthBeanDeskRecord
 * (one record by id), closeAllRecordByMethod (the records of recordMethod, or all desk records without it).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeskRecords {

    private final Accounts accounts;
    private final Records records;

    public DeskRecords(BackendServer server, Accounts accounts, Records records) {
        this.accounts = accounts;
        this.records = records;
        server.method("listDeskRecord", params -> list(params, false));
        server.method("listHealthBeanDeskRecord", params -> {
            JSONObject result = new JSONObject(true);
            result.put("listHealthBean", list(params, true));
            return result;
        });
        server.method("closeHealthBeanDeskRecord", this::close);
        server.method("closeAllRecordByMethod", this::closeAll);
    }

    /** One page (page from 1, pageSize rows) of the account's desk or health-bean records, newest first. */
    private JSONArray list(Map<String, String> params, boolean healthBeans) throws BackendServer.Failure {
        Records.Book book = records.book(accounts.check(params));
        int page = number(params, "page", 1);
        int size = number(params, "pageSize", 20);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray result = new JSONArray();
        synchronized (book) {
            List<Records.Note> notes = new ArrayList<>();
            for (Records.Note note : book.notes) {
                if (note.isHealthBean() == healthBeans) {
                    notes.add(note);
                }
            }
            notes.sort((a, b) -> Long.compare(b.time, a.time));
            for (int i = Math.max(0, (page - 1) * size); i < Math.min(notes.size(), page * size); i++) {
                Records.Note note = notes.get(i);
                note.seen = true;
                JSONObject item = new JSONObject(true);
                item.put("id", note.id);
                item.put("createDate", format.format(new Date(note.time)));
                item.put("method", note.method);
                item.put("info", note.info);
                result.add(item);
            }
        }
        return result;
    }

    private Object close(Map<String, String> params) throws BackendServer.Failure {
        Records.Book book = records.book(accounts.check(params));
        int id = number(params, "id", 0);
        synchronized (book) {
            for (Iterator<Records.Note> it = book.notes.iterator(); it.hasNext(); ) {
                if (it.next().id == id) {
                    it.remove();
                    JSONObject result = new JSONObject(true);
                    result.put("id", id);
                    return result;
                }
            }
        }
        throw new BackendServer.Failure("记录不存在");
    }

    private Object closeAll(Map<String, String> params) throws BackendServer.Failure {
        Records.Book book = records.book(accounts.check(params));
        String method = params.get("recordMethod");
        int closed = 0;
        synchronized (book) {
            for (Iterator<Records.Note> it = book.notes.iterator(); it.hasNext(); ) {
                Records.Note note = it.next();
                if (method == null || method.isEmpty() ? !note.isHealthBean() : method.equals(note.method)) {
                    it.remove();
                    closed++;
                }
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("closed", closed);
        return result;
    }

    private static int number(Map<String, String> params, String name, int otherwise) throws BackendServer.Failure {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return otherwise;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new BackendServer.Failure("参数错误: " + name);
        }
    }
}
