/*
 * Part of the replacement backend (see BackendServer): picture uploads. client/app/o_upload_image.do
 * takes a signed-in user's "uploadFile", keeps it in memory and answers {"absoluteFileUrl": ...}, the
 * address where this server then serves the file. The zoom/mark options of the request are not applied.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class Uploads {

    private final AtomicInteger count = new AtomicInteger();

    public Uploads(final BackendServer server, final Accounts accounts) {
        server.page("/client/app/o_upload_image.do", (exchange, params, files) -> {
            JSONObject answer = new JSONObject(true);
            byte[] file = files.get("uploadFile");
            try {
                Accounts.User user = accounts.check(params);
                if (file == null || file.length == 0) {
                    throw new BackendServer.Failure("没有上传文件");
                }
                String path = "/upload/" + user.id + "_" + count.incrementAndGet() + extension(file);
                String type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                server.page(path, (ex, p, f) -> BackendServer.send(ex, 200, type, file));
                answer.put("absoluteFileUrl", server.host() + path.substring(1));
            } catch (BackendServer.Failure f) {
                answer.put("error", f.getMessage());
            }
            System.out.println("backend: upload -> " + answer.toJSONString());
            BackendServer.sendJson(exchange, answer.toJSONString());
        });
    }

    /** ".png" for PNG bytes, ".jpg" otherwise. */
    private static String extension(byte[] file) {
        return file.length > 4 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G' ? ".png" : ".jpg";
    }
}
