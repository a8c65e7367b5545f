// A stand-in for the club's backend, for the tests and for starting the app here: HTTPS on 127.0.0.1:443, state in memory, seeded from data.json.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: java stubs.ClubBackend stubs/data.json stubs/server.p12
 * Every host name the app uses maps to 127.0.0.1 (stubs/hosts) and is in the certificate, so all
 * hosts are served alike. Each group of calls registers its routes from its own class.
 */
public class ClubBackend {

    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/data.json");
        Path keystore = Paths.get(args.length > 1 ? args[1] : "stubs/server.p12");

        Store store = new Store(seed);
        Router router = new Router(store);
        StubCalls.register(router, store, seed.toAbsolutePath().resolveSibling("images"));
        StartCalls.register(router, store);
        SquadCalls.register(router, store);
        NewsCalls.register(router, store);
        MatchCalls.register(router, store);
        RankingCalls.register(router, store);
        MediaCalls.register(router, store);
        ProfileCalls.register(router, store);
        AccountCalls.register(router, store);
        RegistrationCalls.register(router, store);
        CashbackCalls.register(router, store);
        MerchantCalls.register(router, store);
        MeCalls.register(router, store);
        SubscriptionCalls.register(router, store);
        // Later groups (accounts and tokens, the profile, cashback) register here, one class each.

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            System.out.println("ClubBackend: 127.0.0.1:443 is already bound (another stand-in is running?); exiting.");
            System.exit(0);
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        server.createContext("/", router);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("ClubBackend: serving https://127.0.0.1:443 from " + seed);
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
