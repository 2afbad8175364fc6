/*
 * Tests ConcurrentRemoteServerImpl and RemoteWriterAppender end to end over RMI on a free local
 * port, with RemoteClientImpl viewers that write into plain text areas. Each test starts a server,
 * either directly or through a log4j configuration, then registers clients, broadcasts, and polls
 * a text area until the expected text appears. Private fields of the server are read by reflection
 * to check its client map and worker pool.
 */
package net.sydelor.remoteLogAppender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.swing.JTextArea;

import net.sydelor.remoteLogger.RemoteClientImpl;
import net.sydelor.remoteLogger.RemoteServer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Test;

public class RemoteWriterAppenderTest {

    /**
     * Latest server created by start, or null when a test never calls it; closed after each test
     * so its binding is released.
     */
    private ConcurrentRemoteServerImpl server;

    @After
    public void closeServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void eventsLoggedThroughTheAppenderReachARegisteredViewerUntilItCloses() throws Exception {
        int port = freePort();
        Properties properties = new Properties();
        properties.setProperty("log4j.logger.job", "INFO, remote");
        properties.setProperty("log4j.appender.remote", RemoteWriterAppender.class.getName());
        properties.setProperty("log4j.appender.remote.Port", "" + port);
        properties.setProperty("log4j.appender.remote.HostName", "localhost");
        properties.setProperty("log4j.appender.remote.ServiceName", "job");
        properties.setProperty("log4j.appender.remote.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.remote.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(properties);
        Logger logger = Logger.getLogger("job");
        // Logged before any viewer registers, so it is not part of the expected text; the lookup
        // below relies on the server being bound by now.
        logger.info("starts the server");
        String url = "rmi://localhost:" + port + "/job";
        JTextArea textArea = register((RemoteServer) Naming.lookup(url), new RemoteClientImpl());
        logger.info("first");
        logger.info("second");
        // %n gives the platform line separator, which matches the layout's %m%n.
        waitFor(textArea, String.format("first%nsecond%n"));
        LogManager.shutdown();
        // Once log4j shuts down, the URL must no longer resolve.
        assertThrows(Exception.class, () -> Naming.lookup(url));
    }

    @Test
    public void aRunningRegistryIsUsedAndTheServerIsFoundInItAtItsUrl() throws Exception {
        int port = freePort();
        // The registry is created first; one entry afterwards shows the server bound its name into
        // this registry.
        Registry registry = LocateRegistry.createRegistry(port);
        start(port, "reused");
        assertEquals(1, registry.list().length);
    }

    @Test
    public void aClientRegisteredTwiceGetsEachBroadcastOnceAndNoneAfterUnregister() throws Exception {
        RemoteServer remote = start(freePort(), "twice");
        RemoteClientImpl client = new RemoteClientImpl();
        JTextArea textArea = register(remote, client);
        // Registered twice, yet "a" appears once; "b" is missed after unregister and "c" arrives
        // after registering again, giving "a\nc\n".
        remote.register(client);
        remote.broadcast("a\n");
        remote.unregister(client);
        remote.broadcast("b\n");
        remote.register(client);
        remote.broadcast("c\n");
        waitFor(textArea, "a\nc\n");
    }

    @Test
    public void anUnreachableClientIsDroppedWhileAnotherGetsEveryMessageInOrder() throws Exception {
        RemoteServer remote = start(freePort(), "dropped");
        RemoteClientImpl unreachable = new RemoteClientImpl();
        register(remote, unreachable);
        // Unexporting makes calls to this client fail, so the server should remove it.
        UnicastRemoteObject.unexportObject(unreachable, true);
        JTextArea textArea = register(remote, new RemoteClientImpl());
        remote.broadcast("1\n");
        remote.broadcast("2\n");
        remote.broadcast("3\n");
        waitFor(textArea, "1\n2\n3\n");
        // Only the reachable client is left in the map.
        assertEquals(1, ((Map<?, ?>) field(server, "map")).size());
    }

    @Test
    public void afterCloseTheUrlNoLongerLooksUpAndANewServerIsServed() throws Exception {
        int port = freePort();
        start(port, "closed");
        ConcurrentRemoteServerImpl closed = server;
        closed.close();
        // Closing must shut down the worker pool and unbind the name.
        assertTrue(((ExecutorService) field(closed, "workerThreadPool")).isShutdown());
        assertThrows(Exception.class, () -> Naming.lookup("rmi://localhost:" + port + "/closed"));
        // The same port and name can be started again and yield a new instance.
        start(port, "closed");
        assertNotSame(closed, server);
    }

    // A pool of one worker delivers in the order of the broadcasts, to every client.
    private RemoteServer start(int port, String serviceName) throws Exception {
        server = ConcurrentRemoteServerImpl.getCallbackServer(port, "localhost", serviceName, 1);
        // Returns the stub found at the URL, so calls go through RMI rather than straight to the
        // object.
        return (RemoteServer) Naming.lookup("rmi://localhost:" + port + "/" + serviceName);
    }

    private static JTextArea register(RemoteServer remote, RemoteClientImpl client) throws Exception {
        // Each client gets its own fresh area before it is registered.
        JTextArea textArea = new JTextArea();
        client.setTextArea(textArea);
        remote.register(client);
        return textArea;
    }

    private static void waitFor(JTextArea textArea, String text) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and the assertion after the loop
        // then reports the actual text on a timeout.
        for (int i = 0; i < 100 && !textArea.getText().equals(text); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, textArea.getText());
    }

    private static Object field(ConcurrentRemoteServerImpl server, String name) throws Exception {
        // getDeclaredField throws if the field is renamed.
        java.lang.reflect.Field field = ConcurrentRemoteServerImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(server);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, and the socket is closed before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
