/*
 * Checks TrackerConfig's loading against a local HTTP server that records each request's path and
 * query and answers 204. load() starts the load and then waits on a latch posted to TaskRunner
 * type 1, under a 10 s limit. The tests check the order of the trackers, how params are merged and
 * encoded, and that one failed tracker does not stop the rest.
 */
package sg.bigo.ads.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.bigo.ads.api.core.AdData;
import sg.bigo.ads.common.concurrent.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerConfigTest {
    /**
     * AdData declares no methods, so an empty anonymous instance is enough.
     */
    private static final AdData AD = new AdData() {
    };
    private static final Tracker[] NONE = new Tracker[0];

    /**
     * The handler adds from the server's threads while the test reads, so the list is
     * synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which tracker() reads back to build its URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // 204 with a length of -1 sends no body, so each request ends at once.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Tracker tracker(String path) {
        return new Tracker("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    // Tasks of one type run in order, so this one ends after the load.
    private static void load(TrackerConfig config) throws InterruptedException {
        config.loadWithContext(RuntimeEnvironment.getApplication(), true);
        CountDownLatch loaded = new CountDownLatch(1);
        TaskRunner.post(1, loaded::countDown);
        // The 10 s bound makes a stuck load fail the test instead of hanging it.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void loadRequestsEveryTrackerWithAllParams() throws InterruptedException {
        // The empty second list adds no request, and the fourth tracker's own query is kept ahead
        // of the params.
        TrackerConfig config = new TrackerConfig(AD, new Tracker[]{tracker("/first")}, NONE,
            new Tracker[]{tracker("/third")}, new Tracker[]{tracker("/fourth?x=1")}, Collections.singletonMap("ad", "7"));
        // Params added after the constructor follow its map's params, so ad=7 comes ahead of
        // user+id=a%26b.
        config.putParams(Collections.singletonMap("user id", "a&b"));
        load(config);

        assertEquals(Arrays.asList("/first?ad=7&user+id=a%26b", "/third?ad=7&user+id=a%26b",
            "/fourth?x=1&ad=7&user+id=a%26b"), requests);
    }

    @Test
    public void emptyParamsAddNothingAndAFailedTrackerStopsNoOther() throws IOException, InterruptedException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closing the socket frees the port, so a connection to it is refused and that tracker
            // fails with an IOException.
            closedPort = socket.getLocalPort();
        }
        TrackerConfig config = new TrackerConfig(AD, new Tracker[]{new Tracker("http://127.0.0.1:" + closedPort + "/dead")},
            new Tracker[]{tracker("/live")}, NONE, NONE, Collections.singletonMap("ad", "7"));
        config.putParams(Collections.emptyMap());
        // An empty map and null both add nothing, and neither throws.
        config.putParams(null);
        load(config);

        // The dead tracker made no request and the live one was still made, carrying only the
        // constructor's param.
        assertEquals(Collections.singletonList("/live?ad=7"), requests);
    }
}
