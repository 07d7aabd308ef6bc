/*
 * Stand-in for the home hub and the web service that the app talks to, for running and testing the
 * app without them. It keeps all state in memory and prints every request it gets and what it
 * answered.
 *
 *   java stubs/server/standin/StandIn.java [--udp 9770] [--http 8770] [--unregistered]
 *
 * Hub (UDP on 127.0.0.1, default port 9770). Each request is one datagram "<id>,<text>\n". The
 * answer goes to the sender's address at port 9761, where the app listens (the request's source
 * port is ignored), and carries the request's id: "@?v" gives "<id>,?V="<version>"", "@?W" gives
 * "<id>,?W=<now W>,<max W>,<today Wh>,<yesterday Wh>;", commands ("!...") give "<id>,OK" or
 * "<id>,ERR,<n>,"<text>"". Error numbers: 1 malformed command, 2 not yet registered, 3 no such
 * event. The text after a command's first '|' is a label and is ignored.
 *
 * Web service (HTTP on 127.0.0.1, default port 8770): /homes (home sync JSON), /meter, and the
 * account service /pullHome, /pushHome, /sendCode, /command, /dawnDusk.
 *
 * Tests start it in-process with StandIn.start(udpPort, httpPort, unregistered) (port 0 picks a
 * free port, see udpPort()/httpPort()) and read the public fields below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hub and home state change only under this object's lock, through the synchronized methods and
 * blocks. The public collections are concurrent so tests can read them from their own thread
 * meanwhile.
 */
public class StandIn {

    /** The app's receiving port; every hub answer goes there. */
    public static final int APP_PORT = 9761;
    /** What the hub reports as its version. */
    public static final String VERSION = "S1.07T";
    /** Watts drawn by a device that is on; a dimmer draws level/32 of it. */
    public static final int NOMINAL_WATTS = 100;

    // ---- State that tests read. Values are the command text that set them. ----

    /** Every UDP request text ("<id>,<text>", the trailing newline removed), in arrival order. */
    public final List<String> udpRequests = new CopyOnWriteArrayList<>();
    /** Every HTTP request line ("POST /pushHome HTTP/1.1"), in arrival order. */
    public final List<String> httpRequests = new CopyOnWriteArrayList<>();
    /** "R1D1" → "F1", "F0", "FdP16", "F(", "F)", "F^" ... ("R1Dh" for a zone's radiator). */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** "R1D1" → "Fl" (locked), "Fk" (fully locked) or "Fu" (unlocked). */
    public final Map<String, String> locks = new ConcurrentHashMap<>();
    /** "R1D3" → "F*cP5" (colour) or "F*y" (colour cycle). */
    public final Map<String, String> colours = new ConcurrentHashMap<>();
    /** "R1FmP1" → the zone's device states stored under that mood ("R1D1" → "FdP16", ...). */
    public final Map<String, Map<String, String>> moods = new ConcurrentHashMap<>();
    /** "R1Dh" → the last "F*tP..." text without "F*tP", e.g. "B,01:00" or "21,02:30". */
    public final Map<String, String> heating = new ConcurrentHashMap<>();
    /** "R1DhN1" (zone, day id) → the profile text after "N1,", e.g. "P21,S06:30,E08:00". */
    public final Map<String, String> heatingProfiles = new ConcurrentHashMap<>();
    /** Event name → its action list, e.g. "!R1D1F0,00:00:00,!R1D2F1,00:00:05". */
    public final Map<String, String> events = new ConcurrentHashMap<>();
    /** Timer name → its definition, e.g. "!FqP\"Movie\",T19:30,S01/01/25". */
    public final Map<String, String> timers = new ConcurrentHashMap<>();
    /** "imp_kwh" (from ReD1F*kP), "timezone" (FzP), "location" (FpP, "lat,lon"). */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Email → account. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Email → the last code sent to it. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Home key → its JSON. */
    public final Map<String, String> homes = new ConcurrentHashMap<>();

    /**
     * While false, every command answers ERR 2 until "998,@?v" arrives. @?v and @?W are answered
     * either way.
     */
    public volatile boolean registered;

    public static class Account {
        public volatile String password;
        public volatile String mac;
        /** The plist XML as pushed, or null before the first push. */
        public volatile String xml;

        Account(String password, String mac, String xml) {
            this.password = password;
            this.mac = mac;
            this.xml = xml;
        }
    }

    // ---- Private state ----

    private final Map<String, String> etags = new HashMap<>();
    /**
     * Each device's last state that drew power. "Fo" brings it back, and F1 is used when there is
     * none.
     */
    private final Map<String, String> lastOn = new HashMap<>();
    /**
     * Counts up only, so home keys are never handed out twice.
     */
    private int homeCount;
    /**
     * One counter for all homes, so every store gets a new ETag, e.g. "home-1.3" in quotes.
     */
    private int etagCount;

    // Meter: today's energy is the integral of the current load since midnight.
    private int maxWatts;
    /**
     * Kept as a double so that fractions of a watt-hour add up across calls.
     */
    private double todayWh;
    private long yesterdayWh;
    /**
     * The time up to which todayWh is counted.
     */
    private long lastMillis;

    private DatagramSocket udp;
    private HttpServer http;
    private ExecutorService httpThreads;

    // ---- Starting and stopping ----

    public static void main(String[] args) throws Exception {
        int udpPort = 9770;
        int httpPort = 8770;
        boolean unregistered = false;
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    // A flag with no value throws ArrayIndexOutOfBoundsException, and a bad number
                    // throws NumberFormatException. Both are caught below and print the usage
                    // line.
                    case "--udp": udpPort = Integer.parseInt(args[++i]); break;
                    case "--http": httpPort = Integer.parseInt(args[++i]); break;
                    case "--unregistered": unregistered = true; break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            System.err.println("usage: java stubs/server/standin/StandIn.java [--udp 9770] [--http 8770] [--unregistered]");
            System.exit(2);
        }
        start(udpPort, httpPort, unregistered);
        // The servers run on daemon threads. Without this join, the JVM would exit at once.
        Thread.currentThread().join();
    }

    /** Starts the hub and the web service on daemon threads. */
    public static StandIn start(int udpPort, int httpPort, boolean unregistered) throws IOException {
        StandIn s = new StandIn();
        // Also sets lastMillis to now, so the meter starts from zero.
        s.reset(unregistered);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        // Port 0 picks a free port. udpPort() reports the one actually bound.
        s.udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        Thread hub = new Thread(s::hubLoop, "standin-hub");
        hub.setDaemon(true);
        hub.start();

        s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        s.http.createContext("/", s::webRequest);
        // Daemon threads let a test JVM exit even when stop() is never called.
        s.httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.httpThreads);
        // HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(s.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            // Waits for start() to return before the ports are logged and the object is handed
            // back.
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        log("stand-in: hub on udp 127.0.0.1:" + s.udpPort() + " (answers to port " + APP_PORT + "), web service on http://127.0.0.1:"
                + s.httpPort() + (unregistered ? ", not registered until a register (id 998) arrives" : ""));
        return s;
    }

    public void stop() {
        // Closing the socket makes receive() throw, which ends hubLoop.
        udp.close();
        http.stop(0);
        httpThreads.shutdownNow();
        log("stand-in: stopped");
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Clears all state; the hub is registered unless unregistered is set. */
    public synchronized void reset(boolean unregistered) {
        udpRequests.clear();
        httpRequests.clear();
        devices.clear();
        locks.clear();
        colours.clear();
        moods.clear();
        heating.clear();
        heatingProfiles.clear();
        events.clear();
        timers.clear();
        settings.clear();
        accounts.clear();
        codes.clear();
        homes.clear();
        etags.clear();
        lastOn.clear();
        homeCount = 0;
        etagCount = 0;
        maxWatts = 0;
        todayWh = 0;
        yesterdayWh = 0;
        lastMillis = System.currentTimeMillis();
        registered = !unregistered;
    }

    public synchronized void putAccount(String email, String password, String xml) {
        accounts.put(email, new Account(password, null, xml));
    }

    // ---- Hub ----

    private void hubLoop() {
        // 65535 bytes holds any UDP datagram, so nothing is cut off. The buffer is reused, and the
        // text is copied out before the next receive.
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                // After stop() the failure is expected. It is not logged, and the loop test then
                // ends the thread.
                if (!udp.isClosed()) log("udp  receive failed: " + e);
                continue;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Removes "\n" and then a "\r" before it, so both "\n" and "\r\n" endings go.
            if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
            if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
            udpRequests.add(text);
            log("udp  <- " + packet.getAddress().getHostAddress() + ":" + packet.getPort() + " " + text);

            String answer = hubAnswer(text);
            if (answer == null) {
                log("udp  -> (no answer: the request has no \"<id>,\")");
                continue;
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            try {
                // The answer goes to APP_PORT, not to the port the request came from.
                udp.send(new DatagramPacket(out, out.length, packet.getAddress(), APP_PORT));
                log("udp  -> " + packet.getAddress().getHostAddress() + ":" + APP_PORT + " " + answer);
            } catch (IOException e) {
                log("udp  -> " + answer + " failed: " + e);
            }
        }
    }

    /** The answer to one datagram's text, or null when it has no id. */
    synchronized String hubAnswer(String text) {
        // DOTALL lets the body hold newlines. For example, "101,!R1D1F1" gives id "101" and body
        // "!R1D1F1".
        Matcher m = Pattern.compile("(\\d+),(.*)", Pattern.DOTALL).matcher(text);
        if (!m.matches()) return null;
        String id = m.group(1);
        String body = m.group(2);
        String query = body.startsWith("!") ? body.substring(1) : body;

        if (query.equals("@?v")) {
            // Only id 998 registers. Any other @?v just gets the version.
            if (id.equals("998") && !registered) {
                registered = true;
                log("hub  registered");
            }
            return id + ",?V=\"" + VERSION + "\"";
        }
        if (query.equals("@?W")) {
            int[] v = meter();
            // For example, "101,?W=150,200,12,340;".
            return id + ",?W=" + v[0] + "," + v[1] + "," + v[2] + "," + v[3] + ";";
        }
        // Checked after @?v and @?W, so those work before registration.
        if (!registered) return id + ",ERR,2,\"Not yet registered\"";
        return id + "," + command(body);
    }

    /**
     * Applies one command (leading '!'s and the label after '|' allowed) to the hub state and
     * gives "OK" or "ERR,<n>,"<text>"", as the hub would (without the id).
     */
    public synchronized String command(String text) {
        return command(text, 0);
    }

    /**
     * depth is how deeply events are nested. Calls from outside start at 0.
     */
    private String command(String text, int depth) {
        String cmd = text;
        while (cmd.startsWith("!")) cmd = cmd.substring(1);
        int bar = cmd.indexOf('|');
        if (bar >= 0) cmd = cmd.substring(0, bar);
        cmd = cmd.trim();
        // Only the leading r is raised, e.g. "r1D1F1" becomes "R1D1F1".
        if (cmd.length() > 1 && cmd.charAt(0) == 'r' && Character.isDigit(cmd.charAt(1))) cmd = "R" + cmd.substring(1);

        if (cmd.isEmpty()) return error(1, "Empty command");
        if (cmd.startsWith("R")) return roomCommand(cmd);
        if (cmd.startsWith("F")) return hubCommand(cmd, depth);
        return "OK"; // anything else (e.g. typed on the app's debug screen) is accepted
    }

    private String roomCommand(String cmd) {
        Matcher m;
        // Stores the number as text, e.g. "ReD1F*kP1000" stores "1000".
        if ((m = match("ReD1F\\*kP(\\d+)", cmd)) != null) {
            settings.put("imp_kwh", m.group(1));
            return "OK";
        }
        // For example, "R1D2FdP16" gives key "R1D2" and f "FdP16". "R1Dh..." addresses the zone's
        // radiator.
        if ((m = match("R(\\d+)D(\\d+|h)(.*)", cmd)) != null) {
            return deviceCommand("R" + m.group(1) + "D" + m.group(2), m.group(3));
        }
        if ((m = match("R(\\d+)Fa.*", cmd)) != null) {
            String zone = "R" + m.group(1);
            for (String key : new ArrayList<>(devices.keySet())) {
                // The prefix ends in "D" so that zone R1 does not take in R10's devices. Only
                // devices drawing power go to F0, so lastOn keeps their last level for "Fo".
                if (key.startsWith(zone + "D") && watts(key, devices.get(key)) > 0) setDevice(key, "F0");
            }
            return "OK";
        }
        // The P is optional: "R1Fm2" and "R1FmP2" both recall the mood stored as "R1FmP2".
        if ((m = match("R(\\d+)FmP?(\\d+)", cmd)) != null) {
            Map<String, String> mood = moods.get("R" + m.group(1) + "FmP" + m.group(2));
            if (mood == null) {
                log("hub  mood " + cmd + " was never stored: nothing changes");
            } else {
                // Goes through setDevice, so the meter and lastOn follow the recalled states.
                mood.forEach(this::setDevice);
            }
            return "OK";
        }
        if ((m = match("R(\\d+)FsP(\\d+)", cmd)) != null) {
            String zone = "R" + m.group(1);
            Map<String, String> mood = new LinkedHashMap<>();
            // A copy of the zone's states at this moment. Later changes do not alter the stored
            // mood. Only devices that have been set at least once are in it.
            devices.forEach((key, state) -> {
                if (key.startsWith(zone + "D")) mood.put(key, state);
            });
            moods.put(zone + "FmP" + m.group(2), mood);
            return "OK";
        }
        if (match("R(\\d+)F.+", cmd) != null) return "OK"; // another zone command
        return error(1, "Malformed command");
    }

    private String deviceCommand(String key, String f) {
        Matcher m;
        if (f.equals("Fo")) {
            // "Fo" restores the last on-state, e.g. FdP16, rather than full power.
            setDevice(key, lastOn.getOrDefault(key, "F1"));
        } else if (match("F\\d+|F\\(|F\\)|F\\^", f) != null) {
            setDevice(key, f);
        } else if ((m = match("FdP(\\d+)", f)) != null) {
            int level = Integer.parseInt(m.group(1));
            // Levels 0 to 32 are accepted. FdP0 is stored and draws nothing.
            if (level > 32) return error(1, "Level out of range");
            setDevice(key, f);
        } else if (match("F[lku]", f) != null) {
            locks.put(key, f);
        } else if (match("F\\*cP\\d+|F\\*y", f) != null) {
            colours.put(key, f);
        } else if ((m = match("F\\*tP(.+)", f)) != null) {
            heating.put(key, m.group(1));
        } else if ((m = match("F\\*p=N(\\d+),(.+)", f)) != null) {
            heatingProfiles.put(key + "N" + m.group(1), m.group(2));
        } else if (f.startsWith("F*p")) {
            return error(1, "Malformed heating profile");
        } else if (!f.startsWith("F") || f.length() < 2) {
            return error(1, "Malformed device command");
        }
        return "OK"; // any other F... is accepted and changes nothing
    }

    private String hubCommand(String cmd, int depth) {
        Matcher m;
        // The name sits in quotes and cannot hold a quote. For example,
        // FeP"Movie"=!R1D1F0,00:00:00 stores Movie → "!R1D1F0,00:00:00".
        if ((m = match("F([eqcxi])P\"([^\"]*)\"(.*)", cmd)) != null) {
            String name = m.group(2);
            String rest = m.group(3);
            switch (m.group(1)) {
                case "e":
                case "i":
                    if (!rest.startsWith("=") || rest.length() < 2) return error(1, "Missing definition");
                    (m.group(1).equals("e") ? events : timers).put(name, rest.substring(1));
                    return "OK";
                case "q":
                    String actions = events.get(name);
                    // Existence is checked before depth, so an unknown event gives ERR 3 at any
                    // depth.
                    if (actions == null) return error(3, "No such event");
                    // An event that runs itself runs at depths 0 to 4. The call at depth 5 gets
                    // ERR 1, which runEvent only logs, so the outer command still answers OK.
                    if (depth > 4) return error(1, "Events nested too deep");
                    runEvent(name, actions, depth);
                    return "OK";
                case "c":
                    return "OK"; // events run at once here, so nothing is left to cancel
                default: // "x"
                    if (name.equals("*")) {
                        events.clear();
                        timers.clear();
                    } else {
                        events.remove(name);
                        timers.remove(name);
                    }
                    return "OK";
            }
        }
        // Reached when the name is not in quotes, e.g. FqPMovie.
        if (match("F[eqcxi]P.*", cmd) != null) return error(1, "Malformed name");
        if ((m = match("FzP(-?\\d+)", cmd)) != null) {
            settings.put("timezone", m.group(1));
            return "OK";
        }
        if ((m = match("FpP\"([^\"]+)\"", cmd)) != null) {
            // "51.5, -0.1" is stored as "51.5,-0.1".
            settings.put("location", m.group(1).replace(" ", ""));
            return "OK";
        }
        if (match("F[zp]P.*", cmd) != null) return error(1, "Malformed setting");
        return "OK"; // another hub command
    }

    /** Applies an event's commands at once; the delays between them are not waited for. */
    private void runEvent(String name, String actions, int depth) {
        List<String> commands = new ArrayList<>();
        // A token starting with '!' begins a command, and an HH:MM:SS token is a delay and is
        // dropped. Other tokens are joined back onto the command before them. For example,
        // "!R1DhF*tPB,01:00,00:00:00" gives "!R1DhF*tPB,01:00". Tokens before the first '!' are
        // dropped.
        for (String token : actions.split(",")) {
            if (token.startsWith("!")) {
                commands.add(token);
            } else if (!token.matches("\\d\\d:\\d\\d:\\d\\d") && !commands.isEmpty()) {
                // a comma inside a command, e.g. "F*tPB,01:00"
                int last = commands.size() - 1;
                commands.set(last, commands.get(last) + "," + token);
            }
        }
        for (String c : commands) {
            // A nested command's error is only logged. The event still counts as run.
            log("hub  event \"" + name + "\": " + c + " -> " + command(c, depth + 1));
        }
    }

    private void setDevice(String key, String state) {
        // Adds up the energy first, so the time until now is charged at the old load.
        accumulate();
        devices.put(key, state);
        if (watts(key, state) > 0) lastOn.put(key, state);
        // The maximum is updated on every change, not only when the meter is read.
        maxWatts = Math.max(maxWatts, nowWatts());
    }

    private static String error(int n, String text) {
        return "ERR," + n + ",\"" + text + "\"";
    }

    private static Matcher match(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return m.matches() ? m : null;
    }

    // ---- Meter ----

    /** A radiator valve (R<z>Dh) draws nothing; other devices as their state says. */
    private static int watts(String key, String state) {
        if (key.endsWith("Dh")) return 0;
        Matcher m;
        // Integer division: FdP16 draws 100*16/32 = 50 W, and FdP1 draws 3 W.
        if ((m = match("FdP(\\d+)", state)) != null) return NOMINAL_WATTS * Integer.parseInt(m.group(1)) / 32;
        // F1, F2 and so on draw full power. F0, F(, F) and F^ draw none.
        if (match("F[1-9]\\d*", state) != null) return NOMINAL_WATTS;
        return 0;
    }

    private int nowWatts() {
        int sum = 0;
        for (Map.Entry<String, String> e : devices.entrySet()) sum += watts(e.getKey(), e.getValue());
        return sum;
    }

    /** Adds the energy used at the current load since the last call; moves today to yesterday at midnight. */
    private void accumulate() {
        long now = System.currentTimeMillis();
        double watts = nowWatts();
        ZoneId zone = ZoneId.systemDefault();
        // Days are split at midnight in the system's default time zone.
        LocalDate lastDay = Instant.ofEpochMilli(lastMillis).atZone(zone).toLocalDate();
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        if (!today.equals(lastDay)) {
            long midnight = today.atStartOfDay(zone).toInstant().toEpochMilli();
            if (lastDay.plusDays(1).equals(today)) {
                // The last day gets what was left of it up to midnight. For example, todayWh 900
                // plus 100 W over the final 30 minutes gives 950.
                yesterdayWh = Math.round(todayWh + watts * (midnight - lastMillis) / 3_600_000.0);
            } else {
                // For a gap of two days or more, yesterday is a whole day at the current load,
                // e.g. 100 W gives 2400 Wh.
                yesterdayWh = Math.round(watts * 24); // whole days passed at this load
            }
            todayWh = 0;
            // Today then counts from midnight, not from the last call.
            lastMillis = midnight;
        }
        // Milliseconds to hours. For example, 50 W for 90 000 ms adds 1.25 Wh.
        todayWh += watts * (now - lastMillis) / 3_600_000.0;
        lastMillis = now;
    }

    /** {now W, max W, today Wh, yesterday Wh}. */
    public synchronized int[] meter() {
        accumulate();
        int now = nowWatts();
        maxWatts = Math.max(maxWatts, now);
        return new int[] {now, maxWatts, (int) Math.round(todayWh), (int) yesterdayWh};
    }

    // ---- Web service ----

    private void webRequest(HttpExchange ex) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getProtocol();
        // Recorded before parsing, so requests that fail are in the list too.
        httpRequests.add(line);
        try {
            String body = readBody(ex);
            Map<String, String> form = new LinkedHashMap<>();
            // Query fields come first, and a form body's fields of the same name overwrite them.
            parseForm(ex.getRequestURI().getRawQuery(), form);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(body, form);
            log("http <- " + line + (form.isEmpty() ? (body.isEmpty() ? "" : " " + shorten(body)) : " " + shorten(form.toString()))
                    + (ex.getRequestHeaders().containsKey("If-None-Match") ? " If-None-Match: " + ex.getRequestHeaders().getFirst("If-None-Match") : ""));

            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/homes") || path.startsWith("/homes/")) {
                homesRequest(ex, method, path, body);
            } else if (path.equals("/dawnDusk")) {
                if (!method.equals("GET")) reply(ex, 405, "method not allowed");
                else dawnDuskRequest(ex, form);
            } else if (!List.of("/meter", "/pullHome", "/pushHome", "/sendCode", "/command").contains(path)) {
                reply(ex, 404, "not found");
            } else if (!method.equals("POST")) {
                reply(ex, 405, "method not allowed");
            } else {
                accountRequest(ex, path, form);
            }
        } catch (RuntimeException e) {
            log("http    failed: " + e);
            reply(ex, 500, "error: " + e);
        } finally {
            ex.close();
        }
    }

    private void homesRequest(HttpExchange ex, String method, String path, String body) throws IOException {
        // "/homes" and "/homes/" both mean the collection. Anything after "/homes/" is the key,
        // slashes included.
        String key = path.length() > "/homes/".length() ? path.substring("/homes/".length()) : null;
        synchronized (this) {
            if (key == null) {
                if (!method.equals("POST")) {
                    reply(ex, 405, "method not allowed");
                    return;
                }
                // Keys run home-1, home-2 and so on. A PUT to an unknown key gives 404, so POST is
                // the only way to make a home.
                do key = "home-" + (++homeCount); while (homes.containsKey(key));
                String json = withKey(body, key);
                if (json == null) {
                    reply(ex, 400, "not a JSON object");
                    return;
                }
                storeHome(ex, key, json);
                return;
            }
            String stored = homes.get(key);
            if (stored == null) {
                reply(ex, 404, "no home " + key);
            } else if (method.equals("GET")) {
                String etag = etags.get(key);
                // The stored ETag is never null, because storeHome sets it with the home under the
                // same lock. The header must match it exactly, quotes included. A missing header
                // never matches.
                if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                    ex.getResponseHeaders().set("ETag", etag);
                    ex.sendResponseHeaders(304, -1);
                    log("http -> 304 not modified");
                } else {
                    ex.getResponseHeaders().set("ETag", etag);
                    reply(ex, 200, "application/json; charset=UTF-8", stored);
                }
            } else if (method.equals("PUT")) {
                String json = withKey(body, key);
                if (json == null) reply(ex, 400, "not a JSON object");
                else storeHome(ex, key, json);
            } else {
                reply(ex, 405, "method not allowed");
            }
        }
    }

    private void storeHome(HttpExchange ex, String key, String json) throws IOException {
        // For example, the first home stored gives "home-1.1" in quotes.
        String etag = "\"" + key + "." + (++etagCount) + "\"";
        homes.put(key, json);
        etags.put(key, etag);
        ex.getResponseHeaders().set("ETag", etag);
        reply(ex, 200, "application/json; charset=UTF-8", json);
    }

    private void accountRequest(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        String email = form.get("email");
        // Every account path needs an email, /meter included.
        if (email == null || email.isEmpty()) {
            reply(ex, 400, "missing email");
            return;
        }
        synchronized (this) {
            Account account = accounts.get(email);
            switch (path) {
                case "/meter": {
                    int[] v = meter();
                    reply(ex, 200, v[0] + "," + v[1] + "," + v[2] + "," + v[3] + ";");
                    break;
                }
                case "/pullHome": {
                    // These failures are answered with status 200 and a text telling them apart.
                    if (account == null) reply(ex, 200, "no account");
                    else if (!account.password.equals(form.get("password"))) reply(ex, 200, "no password");
                    else if (account.xml == null) reply(ex, 200, "no home");
                    else reply(ex, 200, account.xml);
                    break;
                }
                case "/pushHome": {
                    String password = form.get("password");
                    String xml = form.get("xml");
                    if (password == null || xml == null) {
                        reply(ex, 400, password == null ? "missing password" : "missing xml");
                    } else if (account != null && !account.password.equals(password)) {
                        reply(ex, 200, "no password");
                    } else {
                        // A push to a new email creates the account with that password. An
                        // existing account needs the password to match.
                        if (account == null) accounts.put(email, new Account(password, form.get("mac"), xml));
                        else {
                            account.xml = xml;
                            // The mac is kept when a push does not send one.
                            if (form.get("mac") != null) account.mac = form.get("mac");
                        }
                        reply(ex, 200, "ok");
                    }
                    break;
                }
                case "/sendCode": {
                    String code = form.get("code");
                    if (code == null) {
                        reply(ex, 400, "missing code");
                        break;
                    }
                    codes.put(email, code);
                    log("---- mail to " + email + " ----\n"
                            + "Subject: your code\n"
                            + "Enter this code in the app to finish signing in: " + code + "\n"
                            + "(hub " + form.get("mac") + ")\n"
                            + "----");
                    reply(ex, 200, "ok");
                    break;
                }
                default: { // "/command"; the web service reaches the hub whether or not this phone is registered with it
                    String cmd = form.get("cmd");
                    if (cmd == null) {
                        reply(ex, 400, "missing cmd");
                        break;
                    }
                    String answer = command(cmd);
                    // "OK" becomes "ok". Errors pass on as "ERR,<n>,...". Registration is not
                    // checked, because command() is called directly.
                    reply(ex, 200, answer.equals("OK") ? "ok" : answer);
                    break;
                }
            }
        }
    }

    private void dawnDuskRequest(HttpExchange ex, Map<String, String> form) throws IOException {
        double lat;
        double lon;
        int dst;
        try {
            lat = Double.parseDouble(form.get("lat"));
            lon = Double.parseDouble(form.get("lon"));
            // A missing lat or lon makes parseDouble throw NullPointerException, which is caught
            // below and answered 400. dst defaults to 0.
            dst = form.containsKey("dst") ? Integer.parseInt(form.get("dst")) : 0;
        } catch (RuntimeException e) {
            reply(ex, 400, "need lat, lon and dst");
            return;
        }
        // Hours from longitude: lon 10 gives round(0.67) = 1, plus dst.
        int offset = (int) Math.round(lon / 15) + dst;
        // The date is taken at that offset, so it can differ from the UTC date.
        LocalDate today = LocalDateTime.now(ZoneOffset.UTC).plusHours(offset).toLocalDate();
        reply(ex, 200, dawnDusk(lat, lon, offset, today));
    }

    /**
     * Sunrise and sunset ("HH:MM,HH:MM", local time = UTC + offset hours) by the standard sunrise
     * equation. Where the sun does not rise or set that day, both are the time of solar noon
     * (polar night) or midnight (polar day).
     */
    static String dawnDusk(double lat, double lon, int offset, LocalDate date) {
        double n = date.toEpochDay() - 10957 + 0.0008; // days since 2000-01-01 12:00
        double jStar = n - lon / 360;
        double m = (357.5291 + 0.98560028 * jStar) % 360;
        double mr = Math.toRadians(m);
        double c = 1.9148 * Math.sin(mr) + 0.0200 * Math.sin(2 * mr) + 0.0003 * Math.sin(3 * mr);
        double lambda = Math.toRadians((m + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + jStar + 0.0053 * Math.sin(mr) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double phi = Math.toRadians(lat);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW))));
        return clock(transit - w / 360, offset) + "," + clock(transit + w / 360, offset);
    }

    /** Julian date → "HH:MM" at UTC + offset hours. */
    private static String clock(double julian, int offset) {
        // A Julian day starts at noon, so the +0.5 moves the start to midnight. For example, a
        // fraction of 0.25 is 360 minutes, and with offset -5 that gives "01:00".
        double day = julian + 0.5;
        long minutes = Math.round((day - Math.floor(day)) * 1440) + offset * 60L;
        // floorMod wraps times pushed past midnight in either direction into 0 to 1439.
        minutes = Math.floorMod(minutes, 1440);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    // ---- HTTP helpers ----

    private static String readBody(HttpExchange ex) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            Matcher m = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            // With no charset, or an unsupported one, the body is read as UTF-8. A name that is
            // not legal makes isSupported throw, and webRequest answers 500.
            if (m.find() && Charset.isSupported(m.group(1).trim())) charset = Charset.forName(m.group(1).trim());
        }
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), charset);
        }
    }

    private static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        // Fields are split on '&'. A later field of the same name wins, and a field without '='
        // gets "". A bad % escape makes decode throw, which leads to a 500.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        reply(ex, status, "text/plain; charset=UTF-8", text);
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is in bytes, not characters. An empty text gives 0, which HttpServer takes as
        // a chunked body. The body is still empty.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        log("http -> " + status + " " + shorten(text));
    }

    /**
     * The JSON object with its top-level "key" set to key (put first, replacing any "key" it had),
     * or null when the text is not a JSON object.
     */
    static String withKey(String json, String key) {
        // Only string quoting and bracket balance are checked. For example, {"name":"A","key":"x"}
        // with key home-1 gives {"key":"home-1","name":"A"}.
        String s = json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) return null;
        List<String> members = new ArrayList<>();
        members.add("\"key\":\"" + key + "\"");
        String inner = s.substring(1, s.length() - 1);
        int depth = 0;
        int start = 0;
        boolean inString = false;
        // One step past the end reads as a comma, so the last member is taken in too.
        for (int i = 0; i <= inner.length(); i++) {
            char ch = i < inner.length() ? inner.charAt(i) : ',';
            if (inString) {
                // A backslash skips the next character, so \" does not end the string.
                if (ch == '\\') i++;
                else if (ch == '"') inString = false;
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                String member = inner.substring(start, i).trim();
                // Skips empty members, e.g. from "{}", and any top-level "key" member.
                if (!member.isEmpty() && !member.matches("(?s)\"key\"\\s*:.*")) members.add(member);
                start = i + 1;
            }
        }
        if (depth != 0 || inString) return null;
        return "{" + String.join(",", members) + "}";
    }

    private static String shorten(String text) {
        String oneLine = text.replace("\n", "\\n");
        // The count given is the length of the original text, before newlines were escaped.
        return oneLine.length() <= 160 ? oneLine : oneLine.substring(0, 160) + "... (" + text.length() + " chars)";
    }

    private static void log(String line) {
        System.out.println(line);
    }
}
