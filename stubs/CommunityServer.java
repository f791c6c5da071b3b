/*
 * A stand-in for the operator's community server, the server a game reaches when its JAD sets
 * OPERATORCOMMUNITY and UNITYENTRYPOINT (community.jad). It is not that server, only a small working
 * replacement for local runs and tests: it listens on 127.0.0.1 only, takes the game's POST requests
 * (LookupUserProp, REGISTERUSER, getHighScore, RATEGAME, M7RecommendGame, addHighScore) and answers
 * from what it keeps in memory: nicknames per user id, the scores submitted and the ratings given.
 *
 * Start (JDK only):  java stubs/CommunityServer.java [port]     (port 8765 by default)
 *
 * Request: int 90001, UTF user id, int device id, int game id, UTF language, int 0, int 1,
 * UTF command, then the command's arguments. Reply (HTTP 200): long, int, UTF, int, then the
 * command's payload. A request it cannot read gets HTTP 400, which the game takes as a failure.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

public class CommunityServer {
    /** Nickname per user id. */
    public final Map<String, String> nicknames = new HashMap<>();
    /** Scores per top list (game id, level and board): each entry is {user id, name, score}. */
    final Map<String, List<Object[]>> scores = new HashMap<>();
    /** Ratings (1..10) per game id, the last one of each user. */
    final Map<Integer, Map<String, Integer>> ratings = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = new CommunityServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("community stand-in at http://127.0.0.1:" + port + "/");
    }

    /** Starts listening on 127.0.0.1 (port 0: a free port) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int code = 200;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod()) || in.readInt() != 90001) {
                throw new IOException("not a community request");
            }
            String user = in.readUTF();
            in.readInt(); // device id
            int game = in.readInt();
            in.readUTF(); // language
            in.readInt();
            in.readInt();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(0);
            synchronized (this) {
                answer(in.readUTF(), user, game, in, out);
            }
        } catch (IOException | RuntimeException e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, code == 200 ? reply.size() : -1);
        if (code == 200) {
            exchange.getResponseBody().write(reply.toByteArray());
        }
        exchange.close();
    }

    private void answer(String command, String user, int game, DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
            case "LookupUserProp": {
                String name = "nickname".equals(in.readUTF()) ? nicknames.get(user) : null;
                out.writeInt(name == null ? -40 : 1); // -40: no such user
                out.writeUTF(name == null ? "" : name);
                return;
            }
            case "REGISTERUSER": {
                String name = in.readUTF().trim(); // a password may follow (CNG/SPR/NXT); it is not checked
                String holder = null;
                for (Map.Entry<String, String> e : nicknames.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(name)) {
                        holder = e.getKey();
                    }
                }
                if (name.isEmpty() || (holder != null && !holder.equals(user))) {
                    out.writeInt(-41); // refused: the game shows this text and lets the user retry
                    out.writeUTF(name.isEmpty() ? "nickname empty" : "nickname taken");
                    return;
                }
                nicknames.put(user, name);
                out.writeInt(1);
                out.writeUTF(name);
                return;
            }
            case "getHighScore": {
                int level = in.readInt();
                int max = in.readInt();
                List<Object[]> list = board(game, level, in.readUTF());
                int own = 0;
                for (int i = list.size() - 1; i >= 0; i--) {
                    own = user.equals(list.get(i)[0]) ? i + 1 : own;
                }
                int count = Math.min(max, list.size());
                out.writeInt(1);
                out.writeUTF("");
                out.writeInt(list.size());
                out.writeInt(own);
                out.writeInt(0);
                out.writeInt(count);
                for (Object[] entry : list.subList(0, count)) {
                    out.writeInt((Integer) entry[2]);
                    out.writeUTF(name(entry));
                    out.writeInt((Integer) entry[2]);
                    out.writeUTF("");
                }
                return;
            }
            case "addHighScore": {
                int score = in.readInt();
                String name = in.readUTF();
                List<Object[]> list = board(game, 0, in.readUTF());
                if (score < 0) {
                    out.writeInt(-1);
                    out.writeUTF("");
                    return;
                }
                Object[] entry = {user, name, score};
                list.add(entry);
                list.sort((a, b) -> (Integer) b[2] - (Integer) a[2]);
                out.writeInt(list.indexOf(entry) + 1);
                out.writeUTF(name(entry) + " " + score + ": " + (list.indexOf(entry) + 1) + "/" + list.size());
                return;
            }
            case "RATEGAME": {
                int rating = in.readInt(); // an optional UTF board may follow
                boolean valid = rating >= 1 && rating <= 10;
                if (valid) {
                    ratings.computeIfAbsent(game, g -> new HashMap<>()).put(user, rating);
                }
                out.writeInt(valid ? rating : 0);
                return;
            }
            case "M7RecommendGame": {
                // the games rated so far, best mean rating first
                List<Integer> games = new ArrayList<>(ratings.keySet());
                games.sort(Comparator.comparingDouble(g -> -mean(g)));
                out.writeInt(1);
                out.writeInt(games.size());
                for (int g : games) {
                    out.writeUTF(String.valueOf(g));
                }
                return;
            }
            default:
                throw new IOException("unknown command " + command);
        }
    }

    private List<Object[]> board(int game, int level, String board) {
        return scores.computeIfAbsent(game + "/" + level + "/" + board, k -> new ArrayList<>());
    }

    private String name(Object[] entry) {
        String name = (String) entry[1];
        return !name.isEmpty() ? name : nicknames.getOrDefault(entry[0], (String) entry[0]);
    }

    private double mean(int game) {
        return ratings.get(game).values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }
}
