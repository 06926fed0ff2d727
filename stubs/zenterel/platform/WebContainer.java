// Stand-in for the platform's web container, which is a host program not here: serves the @Link
// pages of SapAction on localhost with the JDK's HTTP server, and does the container's part only.
package zenterel.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.zenterel.framework.web.annotation.Link;
import org.zenterel.sap.status.SapAction;

public class WebContainer {
    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving on http://localhost:" + server.getAddress().getPort() + "/jstarksap/index.do");
    }

    /** Starts serving on the port, 0 for any free one. */
    public static HttpServer start(int port) throws Exception {
        HashMap<String, Method> links = new HashMap<>();
        for(Method method : SapAction.class.getMethods()) {
            if(method.isAnnotationPresent(Link.class)) {
                links.put(method.getAnnotation(Link.class).value(), method);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try {
                Method method = links.get(exchange.getRequestURI().getPath());
                if(method == null) {
                    status = 404;
                    answer = "Not found";
                } else {
                    answer = serve(exchange, method);
                }
            } catch(Exception ex) {
                Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                status = 500;
                answer = String.valueOf(cause.getMessage());
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String serve(HttpExchange exchange, Method method) throws Exception {
        SystemChannel channel = new SapAction();
        fill(channel, exchange.getRequestURI().getRawQuery());
        fill(channel, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if(channel.StartMethod()) {
            method.invoke(channel);
        }
        channel.FinishMethod();
        return channel.print.toString();
    }

    /** Sets ro's values from url-encoded name=value pairs. */
    private static void fill(SystemChannel channel, String pairs) {
        if(pairs == null || pairs.isEmpty()) {
            return;
        }
        for(String pair : pairs.split("&")) {
            String[] nameValue = pair.split("=", 2);
            channel.ro.set(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }
}
