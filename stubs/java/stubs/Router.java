// Part of the stand-in for the club's backend (see ClubBackend), for the tests and the start.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Method + path pattern to handler. A pattern is a path whose "{name}" segments match any one
 * segment and become path parameters: "/v2.1/squads/{squadId}/News". Handlers run one at a time
 * (under the store's lock), so they may change the state freely.
 */
final class Router implements HttpHandler {

    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private record Route(String method, List<String> pattern, Handler handler) {
        Map<String, String> match(String method, List<String> path) {
            if (!this.method.equals(method) || pattern.size() != path.size()) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.size(); i++) {
                String p = pattern.get(i);
                if (p.startsWith("{")) {
                    params.put(p.substring(1, p.length() - 1), path.get(i));
                } else if (!p.equals(path.get(i))) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final Object lock;

    Router(Object lock) {
        this.lock = lock;
    }

    void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Call.segments(pattern), handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Reply reply = null;
        try {
            List<String> path = Call.segments(exchange.getRequestURI().getRawPath());
            for (Route route : routes) {
                Map<String, String> params = route.match(method, path);
                if (params != null) {
                    Call call = new Call(exchange, params);
                    synchronized (lock) {
                        reply = route.handler().handle(call);
                    }
                    break;
                }
            }
            if (reply == null) {
                reply = Reply.error(404, "NOT-FOUND", "No route for " + method + " " + exchange.getRequestURI().getPath());
            }
        } catch (Reply.Failure failure) {
            reply = failure.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "SERVER-ERROR", String.valueOf(e));
        }
        System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> " + reply.status);
        reply.send(exchange);
    }
}
