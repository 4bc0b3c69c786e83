import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the stone trial's HTTP relay and the game server behind it, neither of which can
 * be had. It serves the relay's path on 127.0.0.1 at the port given on the command line, takes
 * the target URL from the POST body, %XX-decodes its query values and answers it from its own
 * small table, '|'-separated as the game reads it:
 * GetAreaList.asp gives "0|count|default area|area|...|" (count covers the fields after it),
 * GetServerList.asp?area= gives "0|count|server|...|", and ValiProp.asp gives "0|0|item|" for a
 * role known on that area and server, "0|1|reason|" otherwise.
 * Start: java stubs/relay/StoneRelay.java 8080
 */
public final class StoneRelay implements HttpHandler {

    // area, then each of its servers with the roles on it
    static final String[][][] TABLE = {
        {{"东区"}, {"青龙", "张三", "李四", "hero"}, {"白虎", "王五"}},
        {{"西区"}, {"朱雀", "赵六"}, {"玄武", "小明", "小红"}},
        {{"南区"}, {"麒麟", "阿福"}}};
    static final String[] PRIZES = {"魔石剑", "彩虹甲", "星辰戒", "月光项链"};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/PostToGet/proxy", new StoneRelay());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("stone trial relay on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            body.write(b);
        }
        byte[] reply = answer(new String(body.toByteArray(), "UTF-8")).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static String answer(String url) throws IOException {
        StringBuilder reply = new StringBuilder("0|");
        if (url.contains("/GetAreaList.asp")) {
            reply.append(TABLE.length + 1).append('|').append(TABLE[0][0][0]).append('|');
            for (String[][] area : TABLE) {
                reply.append(area[0][0]).append('|');
            }
        } else if (url.contains("/GetServerList.asp")) {
            String[][] area = area(param(url, "area"));
            reply.append(area == null ? 0 : area.length - 1).append('|');
            for (int i = 1; area != null && i < area.length; i++) {
                reply.append(area[i][0]).append('|');
            }
        } else if (url.contains("/ValiProp.asp")) {
            String role = param(url, "GameRole");
            String[][] area = area(param(url, "GameArea"));
            for (int i = 1; area != null && i < area.length; i++) {
                if (!area[i][0].equals(param(url, "GameGroup"))) {
                    continue;
                }
                for (int j = 1; j < area[i].length; j++) {
                    if (area[i][j].equals(role)) {
                        return reply.append("0|").append(PRIZES[(role.hashCode() & 255) % PRIZES.length]).append('|').toString();
                    }
                }
            }
            reply.append("1|没有这个角色|");
        } else {
            reply.append("2|未知请求|");
        }
        return reply.toString();
    }

    static String[][] area(String name) {
        for (String[][] area : TABLE) {
            if (area[0][0].equals(name)) {
                return area;
            }
        }
        return null;
    }

    static String param(String url, String name) throws IOException {
        int start = url.indexOf(name + "=");
        if (start < 0) {
            return "";
        }
        start += name.length() + 1;
        int end = url.indexOf('&', start);
        return URLDecoder.decode(url.substring(start, end < 0 ? url.length() : end), "UTF-8");
    }
}
