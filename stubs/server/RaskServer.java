/*
 * Stand-in for the app's server, written for this project (not the real server). It plays both the
 * login server and the application server over the app's enciphered socket protocol, as
 * shared/PROTOCOL.md reads it off the app's code, and serves the users, screens, records and
 * message of a plain data file. Every reply is computed from what the app sent and from that data.
 *
 *   java stubs/server/RaskServer.java [--port 3745] [--app-host 127.0.0.1] [--app-port PORT]
 *        [--message-after SECONDS] [--data stubs/screens.txt] [--crpt src/main/res/raw/crpt]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

public class RaskServer {

    static final Charset ISO = StandardCharsets.ISO_8859_1;

    /** A camp of a screen: its definition fields (codi .. pest), first attribute, content, action. */
    static class Def {
        String[] fields;
        int codi;
        char tipo;
        char attr1;
        String content, action;
    }

    static class Screen {
        String code;
        int ver, count;
        TreeMap<Integer, Def> camps = new TreeMap<>();
    }

    final byte[] table;
    final Path dir;
    final Map<String, String[]> users = new HashMap<>();
    final Map<String, Screen> screens = new LinkedHashMap<>();
    final List<Map<Integer, String>> records = new ArrayList<>();
    String message = "";
    /** Where the login reply sends the app next; the port defaults to this server's own. */
    public String appHost = "127.0.0.1", appPort;
    /** Seconds after a session starts when its message falls due; below 0, no message. */
    public long messageAfter = -1;
    ServerSocket server;

    public RaskServer(Path data, Path crpt) throws IOException {
        table = Files.readAllBytes(crpt);
        dir = data.toAbsolutePath().getParent();
        Screen screen = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] w = line.split("\\|", -1);
            switch (w[0]) {
                case "user":
                    users.put(w[1], new String[] {w[2], w[3]});
                    break;
                case "message":
                    message = w[1];
                    break;
                case "record":
                    Map<Integer, String> record = new TreeMap<>();
                    for (int i = 1; i < w.length; i++) {
                        String[] kv = w[i].split("=", 2);
                        record.put(Integer.parseInt(kv[0]), kv[1]);
                    }
                    records.add(record);
                    break;
                case "screen":
                    screen = new Screen();
                    screen.code = pad(w[1]);
                    screen.ver = Integer.parseInt(w[2]);
                    screen.count = Integer.parseInt(w[3]);
                    screens.put(screen.code, screen);
                    break;
                default:
                    Def d = new Def();
                    d.fields = java.util.Arrays.copyOf(w, 15);
                    d.codi = Integer.parseInt(w[0]);
                    d.tipo = w[7].charAt(0);
                    d.attr1 = w[15].charAt(0);
                    d.content = w[16].replace("\\t", "\t").replace("\\n", "\n");
                    d.action = w[17];
                    screen.camps.put(d.codi, d);
            }
        }
    }

    static String pad(String code) {
        return String.format("%-10s", code);
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and serves each connection on its own thread. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        if (appPort == null) appPort = "" + server.getLocalPort();
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    new Thread(new Session(server.accept())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** The app's cipher: each byte moves by a table entry, the previous round's output and its place. */
    byte[] cipher(byte[] in, boolean decipher) {
        byte[] out = new byte[in.length], state = table.clone();
        int pos = 0;
        for (int round = 1; pos < in.length; round++) {
            byte[] work = state.clone();
            for (int i = 1; i <= 2371 && pos < in.length; i++, pos++) {
                int k = work[i - 1] + table[i - 1] + i + round;
                out[pos] = (byte) (decipher ? in[pos] - k : in[pos] + k);
                state[i - 1] = decipher ? in[pos] : out[pos];
            }
        }
        return out;
    }

    /** The camps of a plain message: attr1, attr2, content and 0xFF each, up to a 0 byte. */
    static List<String> camps(byte[] b) {
        List<String> camps = new ArrayList<>();
        int i = 50;
        while (i < b.length && b[i] != 0 && b[i] != -1) {
            int j = i + 2;
            while (j < b.length && b[j] != 0 && b[j] != -1) j++;
            camps.add(new String(b, i + 2, j - i - 2, ISO));
            i = j + 1;
        }
        return camps;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The checksum of a screen's definition: from its records, so that editing them changes it. */
    long chks(Screen s, String lang) {
        CRC32 crc = new CRC32();
        for (byte[] r : definition(s, lang)) crc.update(r);
        return crc.getValue() % 100000000L;
    }

    /** One record per camp: language, screen, version and the camp's fields, each ended by 0xFF. */
    List<byte[]> definition(Screen s, String lang) {
        List<byte[]> list = new ArrayList<>();
        for (Def d : s.camps.values()) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            List<String> f = new ArrayList<>(List.of(lang, s.code, "" + s.ver));
            f.addAll(List.of(d.fields));
            for (String x : f) {
                r.writeBytes(x.getBytes(ISO));
                r.write(0xFF);
            }
            r.write(0);
            list.add(r.toByteArray());
        }
        return list;
    }

    class Session implements Runnable {
        final Socket socket;
        DataInputStream in;
        OutputStream out;
        String user = "", company = "", lang = "Es";
        final Deque<String> stack = new ArrayDeque<>();
        final Map<String, String[]> vals = new HashMap<>();
        final Set<Integer> open = new HashSet<>();
        final List<Long> due = new ArrayList<>();
        ArrayDeque<byte[]> download;
        int record, dateCamp;
        String filter = "";

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (answer(receive())) { }
            } catch (IOException e) {
                // the app closed the connection
            }
        }

        /** Reads one framed message: two length bytes, a code, then length - 3 enciphered bytes. */
        byte[] receive() throws IOException {
            int len = in.readUnsignedShort();
            byte[] m = new byte[len - 2];
            in.readFully(m);
            return cipher(java.util.Arrays.copyOfRange(m, 1, m.length), true);
        }

        void send(byte[] plain) throws IOException {
            int len = plain.length + 3;
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            m.write(len / 256);
            m.write(len % 256);
            m.write(0);
            m.writeBytes(cipher(plain, false));
            out.write(m.toByteArray());
            out.flush();
        }

        byte[] header(String code, int tipmens, char accio, Screen s, int focus) {
            String h = String.format("S0%c%c00%15s%-2.2s%s%03d%08d000%03d", (char) tipmens, accio, "", lang, code,
                    s == null ? 1 : s.ver, s == null ? 0 : chks(s, lang), focus);
            return h.getBytes(ISO);
        }

        /** A reply: a header and camps, ended by 0 and one byte more, as the app frames its own. */
        byte[] reply(byte[] header, List<String> camps, Map<Integer, char[]> attrs) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.writeBytes(header);
            for (int c = 1; c <= camps.size(); c++) {
                char[] a = attrs.getOrDefault(c, new char[] {'0', '0'});
                r.write(a[0]);
                r.write(a[1]);
                r.writeBytes(camps.get(c - 1).getBytes(ISO));
                r.write(0xFF);
            }
            r.write(0);
            r.write(0);
            return r.toByteArray();
        }

        byte[] error(String code, String text) {
            return reply(header(code, 'a', 'z', null, 0), List.of(text), Map.of());
        }

        boolean answer(byte[] m) throws IOException {
            String code = new String(m, 23, 10, ISO);
            List<String> sent = camps(m);
            if (download != null || m[2] == 98 || m[2] == 99) return definitions(code);
            if (code.equals("DGPINI  01")) return login(sent);
            Screen s = screens.get(code);
            if (s == null) {
                send(error(code, "Pantalla desconocida"));
                return true;
            }
            String[] v = values(s);
            for (Def d : s.camps.values())
                if ("CXK".indexOf(d.tipo) >= 0 && d.codi <= sent.size()) v[d.codi] = sent.get(d.codi - 1);
            int ctrli = num(new String(m, 44, 3, ISO)), focus = num(new String(m, 47, 3, ISO));
            Def d = s.camps.get(ctrli);
            String[] action = (ctrli == 12 ? "back" : d == null ? "" : d.action).split(":", 2);
            System.out.println(user + " on " + code + ": camp " + ctrli + " " + String.join(":", action));
            switch (action[0]) {
                case "back":
                    stack.pop();
                    if (stack.isEmpty()) return false;
                    break;
                case "open":
                    show(pad(action[1]));
                    break;
                case "toggle":
                    if (!open.remove(ctrli)) open.add(ctrli);
                    break;
                case "save":
                    Map<Integer, String> r = records.get(record);
                    for (Def b : s.camps.values()) if (b.content.equals("*")) r.put(b.codi, v[b.codi]);
                    v[4] = "Guardado: " + v[51];
                    break;
                case "upper":
                    v[ctrli] = v[ctrli].toUpperCase();
                    break;
                case "calendar":
                    dateCamp = Integer.parseInt(action[1]);
                    String date = v[dateCamp].isEmpty() ? info("$date") : v[dateCamp];
                    show("calend1 01");
                    values(screens.get(stack.peek()))[51] = date;
                    break;
                case "setdate":
                    String[] p = v[51].split("/");
                    stack.pop();
                    values(screens.get(stack.peek()))[dateCamp] =
                            String.format("%02d/%02d/%s", Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]);
                    break;
                case "row":
                    List<Integer> rows = filtered();
                    int row = ctrli - firstRow(s);
                    if (row >= rows.size()) break;
                    record = rows.get(row);
                    show(pad(action[1]));
                    break;
                case "filter":
                    filter = v[17].trim().toLowerCase();
                    break;
                case "file":
                    return transfer(code, action[1]);
                case "poll":
                    if (!due.isEmpty() && due.get(0) <= System.currentTimeMillis()) {
                        due.remove(0);
                        show("dmis000401");
                    }
                    break;
                case "read":
                    stack.pop();
                    show("dgmsg   01");
                    break;
                case "postpone":
                    due.add(System.currentTimeMillis() + num(v[55]) * 60000L);
                    due.sort(null);
                    stack.pop();
                    break;
                default:
            }
            send(screen(stack.peek().equals(code) ? focus : 0));
            return true;
        }

        /** Shows a screen anew: its values start from its data and the chosen record. */
        void show(String code) {
            vals.remove(code);
            stack.push(code);
        }

        String[] values(Screen s) {
            return vals.computeIfAbsent(s.code, c -> {
                String[] v = new String[s.count + 1];
                java.util.Arrays.fill(v, "");
                for (Def d : s.camps.values())
                    v[d.codi] = d.content.equals("*") ? records.get(record).getOrDefault(d.codi, "") : d.content;
                return v;
            });
        }

        boolean login(List<String> sent) throws IOException {
            String[] u = users.get(sent.get(50));
            lang = sent.get(53);
            if (u == null || !u[0].equals(sent.get(51)) || !u[1].equalsIgnoreCase(sent.get(52))) {
                send(error("DGPINI  01", "Usuario, contraseña o empresa incorrectos"));
                return false;
            }
            user = sent.get(50);
            company = u[1];
            if (!sent.get(62).equals("A")) {
                List<String> reply = new ArrayList<>(sent);
                reply.set(58, appHost);
                reply.set(59, appPort);
                send(reply(header("DGPINI  01", 'a', '0', null, 0), reply, Map.of()));
                return true;
            }
            if (messageAfter >= 0) due.add(System.currentTimeMillis() + messageAfter * 1000);
            stack.push(screens.keySet().iterator().next());
            send(screen(0));
            return true;
        }

        /** Answers a tipmens 98 request record by record, then with the screen itself. */
        boolean definitions(String code) throws IOException {
            Screen s = screens.get(code);
            if (download == null) download = new ArrayDeque<>(definition(s, lang));
            if (download.isEmpty()) {
                download = null;
                send(screen(0));
                return true;
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.writeBytes(header(code, 98, '0', s, 0));
            r.writeBytes(download.poll());
            r.write(0);
            send(r.toByteArray());
            return true;
        }

        int firstRow(Screen s) {
            for (Def d : s.camps.values()) if (d.tipo == 'I') return d.codi;
            return 0;
        }

        List<Integer> filtered() {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < records.size(); i++)
                if (records.get(i).getOrDefault(51, "").toLowerCase().contains(filter)) rows.add(i);
            return rows;
        }

        /** The screen on top of the stack with its current values, menu rows and grid. */
        byte[] screen(int focus) {
            Screen s = screens.get(stack.peek());
            String[] v = values(s);
            List<String> camps = new ArrayList<>();
            Map<Integer, char[]> attrs = new HashMap<>();
            int closedAt = Integer.MAX_VALUE;
            String header = "";
            List<Integer> cols = new ArrayList<>(), rows = filtered();
            int first = firstRow(s);
            for (int c = 1; c <= s.count; c++) {
                Def d = s.camps.get(c);
                String text = v[c];
                if (d != null) {
                    attrs.put(c, new char[] {d.attr1, '0'});
                    if (focus == 0 && d.fields[13].equals("1")) focus = c;
                    if (d.content.startsWith("$")) text = info(d.content);
                    if (d.tipo == 'M') {
                        int level = d.content.length() - d.content.stripLeading().length();
                        char mark = d.content.charAt(level);
                        if (level <= closedAt) closedAt = Integer.MAX_VALUE;
                        boolean shown = closedAt == Integer.MAX_VALUE;
                        if (mark == '+') {
                            mark = open.contains(c) ? '-' : '+';
                            if (shown && mark == '+') closedAt = level;
                        }
                        text = !shown ? " " : d.content.substring(0, level) + (mark == '+' || mark == '-' ? mark + d.content.substring(level + 1) : d.content.substring(level));
                    } else if (d.tipo == 'S') {
                        header = d.content;
                        for (String col : d.action.substring(5).split(",")) cols.add(Integer.parseInt(col));
                    } else if (d.tipo == 'I') {
                        int row = c - first;
                        text = row < rows.size() ? gridRow(header, cols, records.get(rows.get(row))) : " ";
                        attrs.put(c, new char[] {d.attr1, row < rows.size() && rows.get(row) == record ? '0' : row % 2 == 0 ? '2' : '3'});
                    }
                }
                camps.add(text);
            }
            return reply(header(s.code, 'a', '0', s, focus), camps, attrs);
        }

        /** A grid row: each column's value at its width (numeric ones one wider, to the right), then a space. */
        String gridRow(String header, List<Integer> cols, Map<Integer, String> rec) {
            StringBuilder row = new StringBuilder();
            for (int k = 0; k < cols.size(); k++) {
                boolean numeric = "NEne".indexOf(header.charAt(5 + 5 * k)) >= 0;
                int width = Integer.parseInt(header.substring(6 + 5 * k, 10 + 5 * k)) + (numeric ? 1 : 0);
                String value = String.format("%" + (numeric ? "" : "-") + width + "s", rec.getOrDefault(cols.get(k), ""));
                row.append(value, 0, width).append(' ');
            }
            return row.toString();
        }

        String info(String name) {
            switch (name) {
                case "$user": return user;
                case "$company": return company;
                case "$date": return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                case "$server": return appHost + ":" + appPort;
                default: return message;
            }
        }

        /**
         * Sends a file: accio '3' with its name, then run-length coded blocks, each acked by the app,
         * the last ended by a byte of 192 or more; the app's next message gets the screen again.
         */
        boolean transfer(String code, String name) throws IOException {
            byte[] file = Files.readAllBytes(dir.resolve(name));
            send(reply(header(code, 'a', '3', screens.get(code), 0), List.of(name), Map.of()));
            receive();
            for (byte[] block : blocks(file, 1000)) {
                send(block);
                receive();
            }
            receive();
            send(screen(0));
            return true;
        }
    }

    /** Run-length codes bytes: n < 128 before n literal bytes, 128 + n before a byte repeated n times (n < 64). */
    static List<byte[]> blocks(byte[] data, int size) {
        List<byte[]> blocks = new ArrayList<>();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int run = 1;
            while (i + run < data.length && run < 63 && data[i + run] == data[i]) run++;
            if (run >= 3) {
                block.write(128 + run);
                block.write(data[i]);
            } else {
                run = 0;
                while (i + run < data.length && run < 127
                        && !(i + run + 2 < data.length && data[i + run] == data[i + run + 1] && data[i + run] == data[i + run + 2])) run++;
                block.write(run);
                block.write(data, i, run);
            }
            i += run;
            if (block.size() > size) {
                blocks.add(block.toByteArray());
                block.reset();
            }
        }
        block.write(192);
        blocks.add(block.toByteArray());
        return blocks;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        RaskServer s = new RaskServer(Paths.get(opt.getOrDefault("--data", "stubs/screens.txt")),
                Paths.get(opt.getOrDefault("--crpt", "src/main/res/raw/crpt")));
        s.appHost = opt.getOrDefault("--app-host", s.appHost);
        s.appPort = opt.get("--app-port");
        s.messageAfter = Long.parseLong(opt.getOrDefault("--message-after", "-1"));
        int port = s.start(Integer.parseInt(opt.getOrDefault("--port", "3745")));
        System.out.println("stand-in server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
