/*
 * A log4j appender that sends each formatted logging event to remote clients through the shared
 * RMI server. Its bean properties (port, host, service name and pool size) are set before use and
 * passed to getCallbackServer on each append, and close shuts that server down before the writer
 * is closed.
 */
package net.sydelor.remoteLogAppender;

import java.io.IOException;
import java.rmi.RemoteException;

import net.sydelor.remoteLogger.RemoteServer;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteWriterAppender extends WriterAppender {


    protected int port;
    protected String hostName;
    protected String serviceName;
    protected int workerThreadPoolSize = 20;

    public RemoteServer rmiServer;

    public int getWorkerThreadPoolSize() {
        return workerThreadPoolSize;
    }

    public void setWorkerThreadPoolSize(int workerThreadPoolSize) {
        this.workerThreadPoolSize = workerThreadPoolSize;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public RemoteWriterAppender() throws IOException {
    }

    private void initServer() {
        try {
            // Runs on every append: after the first call it returns the existing singleton, and
            // after close it builds a new one.
            rmiServer = ConcurrentRemoteServerImpl.getCallbackServer(port, hostName, serviceName,workerThreadPoolSize);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void append(LoggingEvent event) {
        initServer();
        try {
            // layout is inherited from the appender and must be set, since format is called on it
            // directly.
            rmiServer.broadcast(layout.format(event));
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        System.out.println("closing appender");
        try {
            // Null when no event was ever appended, since only append creates the server.
            if (rmiServer != null) {
                rmiServer.close();
            }
        } catch (RemoteException ex) {
            throw new RuntimeException(ex);
        }
        super.close();
    }
}
