/*
 * Stand-in for the app's exam server, which can't be had here: login.php, getFunctions.php,
 * insertFunctions.php and the image files under uploads/, all below /onlineQuiz/. It keeps its
 * users, exams, the students' starts, replies and keys in memory, and gives exam times relative to
 * the moment it starts, so that a fresh start has an open exam, one not yet begun and a finished one.
 * Run from the project's folder: java stubs/server/ExamServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ExamServer {

    private static final Path UPLOADS = Paths.get("stubs", "uploads");
    private static final String WRONG_KEY = "{\"error\":true,\"error_msg\":\"1\"}";
    private static final String REFUSED = "{\"error\":true,\"error_msg\":\"2\"}";

    // user_name, password, uid, name, class_id, class_name
    private static final String[][] USERS = {
            {"ali", "1234", "7", "علی رضایی", "1", "دهم ریاضی"},
            {"sara", "5678", "8", "سارا احمدی", "2", "یازدهم تجربی"},
    };

    private static class Exam {
        int id, classId, minutes;
        String name;
        long start, finish;
        String[] questions, answerImages;
        int[] key;

        Exam(int id, int classId, String name, int startMinute, int finishMinute, int minutes,
             String[] questions, int[] key, String[] answerImages) {
            this.id = id;
            this.classId = classId;
            this.name = name;
            this.minutes = minutes;
            this.questions = questions;
            this.key = key;
            this.answerImages = answerImages;
            long now = System.currentTimeMillis() / 1000 * 1000;
            start = now + startMinute * 60000L;
            finish = now + finishMinute * 60000L;
        }
    }

    private final Exam[] exams = {
            new Exam(1, 1, "ریاضی", -10, 60, 30, new String[]{"q1.png", "q2.png", "q3.png"},
                    new int[]{2, 4, 1}, new String[]{"a1.png"}),
            new Exam(2, 1, "فیزیک", 120, 180, 45, new String[]{"q4.png", "q5.png"},
                    new int[]{3, 1}, new String[]{"a2.png"}),
            new Exam(3, 1, "شیمی", -180, -120, 30, new String[]{"q1.png", "q2.png"},
                    new int[]{1, 3}, new String[]{"a1.png", "a2.png"}),
            new Exam(4, 2, "زیست", -10, 60, 20, new String[]{"q4.png"},
                    new int[]{2}, new String[]{"a2.png"}),
    };

    // keyed by uid + ":" + exam_id
    private final Map<String, Long> starts = new HashMap<>();
    private final Map<String, int[]> replies = new HashMap<>();
    // uid -> the one valid temp_key
    private final Map<String, String> keys = new HashMap<>();
    private final HttpServer server;

    public ExamServer(int port) throws IOException {
        // ali took the chemistry exam, with one right reply of two
        starts.put("7:3", exams[2].start);
        replies.put("7:3", new int[]{1, 2});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/onlineQuiz/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ExamServer s = new ExamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("exam server stand-in on port " + s.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/onlineQuiz/".length());
        byte[] body;
        String type;
        if (path.startsWith("uploads/")) {
            Path file = UPLOADS.resolve(path.substring("uploads/".length()));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = "image/png";
        } else {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                body = answer(path, form).getBytes(StandardCharsets.UTF_8);
            }
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> form) {
        String function = path + " " + form.get("function");
        if (path.equals("login.php")) return login(form);
        if (function.equals("getFunctions.php exams_list")) return examsList(form.get("class_id"));
        String uid = form.get("uid");
        if (!keyMatches(uid, form.get("temp_key"))) return WRONG_KEY;
        Exam exam = null;
        for (Exam e : exams) {
            if (String.valueOf(e.id).equals(form.get("exam_id"))) exam = e;
        }
        if (exam == null) return REFUSED;
        String entry = uid + ":" + exam.id;
        long now = System.currentTimeMillis();
        switch (function) {
            case "getFunctions.php exam":
                return examStatus(uid, exam, entry);
            case "insertFunctions.php insertStudentEntry":
                if (now < exam.start || now >= exam.finish) return REFUSED;
                starts.putIfAbsent(entry, now);
                return "{\"error\":false,\"temp_key\":\"" + newKey(uid) + "\"}";
            case "insertFunctions.php setReply":
                if (!starts.containsKey(entry) || timeLeft(exam, starts.get(entry)) == 0) return REFUSED;
                int[] given = replies.getOrDefault(entry, new int[exam.questions.length]);
                given[Integer.parseInt(form.get("qN")) - 1] = Integer.parseInt(form.get("reply"));
                replies.put(entry, given);
                return "{\"error\":false,\"temp_key\":\"" + newKey(uid) + "\"}";
            default:
                return REFUSED;
        }
    }

    private String login(Map<String, String> form) {
        for (String[] u : USERS) {
            boolean match = "0".equals(form.get("login_type"))
                    ? u[0].equals(form.get("user_name")) && u[1].equals(form.get("password"))
                    : u[2].equals(form.get("uid")) && keyMatches(u[2], form.get("temp_key"));
            if (match) {
                return "{\"error\":false,\"uid\":\"" + u[2] + "\",\"temp_key\":\"" + newKey(u[2])
                        + "\",\"user\":{\"name\":\"" + u[3] + "\",\"class_id\":" + u[4]
                        + ",\"class_name\":\"" + u[5] + "\"}}";
            }
        }
        return "{\"error\":true}";
    }

    private boolean keyMatches(String uid, String temp) {
        return temp != null && temp.equals(keys.get(uid));
    }

    private String newKey(String uid) {
        String key = UUID.randomUUID().toString();
        keys.put(uid, key);
        return key;
    }

    private String examsList(String classId) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder list = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Exam e : exams) {
            if (!String.valueOf(e.classId).equals(classId)) continue;
            long remaining = now < e.start ? -untilStart(e) : now < e.finish ? (e.finish - now) / 1000 : 0;
            list.append(list.length() == 0 ? "" : ",").append("{\"exam_id\":").append(e.id)
                    .append(",\"exam_name\":\"").append(e.name)
                    .append("\",\"exam_datetime\":\"").append(fmt.format(new Date(e.start)))
                    .append("\",\"exam_finishtime\":\"").append(fmt.format(new Date(e.finish)))
                    .append("\",\"exam_time_minute\":").append(e.minutes)
                    .append(",\"remainingTime\":").append(remaining).append("}");
        }
        return "{\"exams\":[" + list + "]}";
    }

    private long untilStart(Exam e) {
        return (e.start - System.currentTimeMillis() + 999) / 1000;
    }

    // Seconds left of the student's own time, counted from their start (or from now, before it);
    // negative until the exam begins, 0 once over.
    private long timeLeft(Exam e, Long started) {
        long now = System.currentTimeMillis();
        if (now < e.start) return -untilStart(e);
        long end = Math.min((started == null ? now : started) + e.minutes * 60000L, e.finish);
        return Math.max(0, (end - now) / 1000);
    }

    private String examStatus(String uid, Exam exam, String entry) {
        long left = timeLeft(exam, starts.get(entry));
        int[] given = replies.getOrDefault(entry, new int[exam.questions.length]);
        StringBuilder urls = new StringBuilder();
        StringBuilder replyList = new StringBuilder();
        int right = 0;
        for (int q = 0; q < exam.questions.length; q++) {
            urls.append(q == 0 ? "" : ",").append("\"uploads/").append(exam.questions[q]).append("\"");
            if (given[q] != 0) {
                replyList.append(replyList.length() == 0 ? "" : ",").append("{\"q_number\":")
                        .append(q + 1).append(",\"reply\":").append(given[q]).append("}");
            }
            if (given[q] == exam.key[q]) right++;
        }
        StringBuilder answerUrls = new StringBuilder();
        for (String a : exam.answerImages) {
            answerUrls.append(answerUrls.length() == 0 ? "" : ",").append("\\\"uploads/").append(a).append("\\\"");
        }
        String keyText = Arrays.toString(exam.key).replace(" ", "");
        return "{\"error\":false,\"temp_key\":\"" + newKey(uid) + "\",\"remaining_time\":" + left
                + ",\"is_start\":" + starts.containsKey(entry) + ",\"exam_id\":" + exam.id
                + ",\"exam_name\":\"" + exam.name + "\",\"q_count\":" + exam.questions.length
                + ",\"q_urls\":[" + urls + "],\"replies\":[" + replyList + "]"
                + (left == 0 ? ",\"answers\":\"" + keyText + "\",\"answers_urls\":\"[" + answerUrls
                + "]\",\"result\":" + right * 100 / exam.questions.length
                : ",\"answers\":\"\",\"answers_urls\":\"\"") + "}";
    }
}
