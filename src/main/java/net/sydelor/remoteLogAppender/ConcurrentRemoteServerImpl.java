package net.sydelor.remoteLogAppender;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sydelor.remoteLogger.RemoteClient;
import net.sydelor.remoteLogger.RemoteServer;

public class ConcurrentRemoteServerImpl extends UnicastRemoteObject
        implements RemoteServer {

    /**
     * Delivery failures remove entries from worker threads while register, unregister and
     * broadcast run, hence a concurrent map.
     */
    private ConcurrentHashMap<RemoteClient, ClientHandler> map;
    /**
     * Null until the first getCallbackServer call, and null again after close.
     */
    private static ConcurrentRemoteServerImpl callbackServer;
    private final ExecutorService workerThreadPool;

    public int getWorkerThreadPoolSize() {
        return workerThreadPoolSize;
    }

    public void setWorkerThreadPoolSize(int workerThreadPoolSize) {
        this.workerThreadPoolSize = workerThreadPoolSize;
    }

    private int workerThreadPoolSize = 20;

    static Registry registry;

    private static String registryURL;

    private ConcurrentRemoteServerImpl(int workerThreadPoolSize) throws RemoteException {
        // The pool size comes from the argument, so setWorkerThreadPoolSize does not change it.
        this.workerThreadPool = Executors.newFixedThreadPool(workerThreadPoolSize);
        this.map = new ConcurrentHashMap<>();
    }

    public static synchronized ConcurrentRemoteServerImpl getCallbackServer(int port, String hostName, String serviceName, int poolSize) throws Exception {
        if (callbackServer == null) {
            startRegistry(port);
            callbackServer = new ConcurrentRemoteServerImpl(poolSize);
            registryURL = "rmi://" + hostName + ":" + port + "/" + serviceName;
            System.out.println("Creating rmi server with url " + registryURL);
            Naming.rebind(registryURL, callbackServer);
        }

        return callbackServer;
    }

    // Reuses a reachable registry on the port, otherwise creates one.
    private static void startRegistry(int RMIPortNum) throws RemoteException {
        try {
            registry = LocateRegistry.getRegistry(RMIPortNum);
            // getRegistry only builds a stub without contacting anything; list() makes a real
            // call, so a missing registry surfaces here as RemoteException.
            registry.list();
        } catch (RemoteException e) {
            registry = LocateRegistry.createRegistry(RMIPortNum);

        }
    }

    public synchronized void register(RemoteClient client) throws RemoteException {
        if (!map.containsKey(client)) {
            map.put(client, new ClientHandler(client));
            System.out.println("Registered new client ");
        }
    }

    public synchronized void unregister(RemoteClient client) throws RemoteException {
        if (map.containsKey(client)) {
            map.remove(client);
            System.out.println("Unregistered client ");
        } else {
            System.out.println("unregister: client wasn't registered.");
        }
    }

    public synchronized void broadcast(String message) throws RemoteException {
        for(ClientHandler clientHandler: map.values()){
            clientHandler.messageQueue.add(message);
            // The handler is submitted once per message, so a run may find the queue already
            // drained by an earlier run and return at once.
            workerThreadPool.execute(clientHandler);
        }
    }

    public void close() throws RemoteException {
        try {
            map.clear();
            workerThreadPool.shutdown();
            // Clearing the singleton lets a later getCallbackServer call build and bind a fresh
            // server.
            callbackServer = null;
            System.out.println("Remote Service is Closing..");
            Naming.unbind(registryURL);
            UnicastRemoteObject.unexportObject(this, true);
            UnicastRemoteObject.unexportObject(registry, true);
            registry=null;
            System.out.println("Remote Service is Closed");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class ClientHandler implements Runnable {
        private final RemoteClient remoteClient;
        ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();

        ClientHandler(RemoteClient client) {
            remoteClient = client;
        }

        // Delivers queued messages in order; an unreachable client is dropped.
        public void run() {

            // Locking the queue stops two pool threads running the same handler from delivering
            // its messages out of order.
            synchronized (messageQueue) {
                while (!messageQueue.isEmpty()) {
                    try {
                        // The message is dequeued before the call, so a message whose delivery
                        // fails is not retried.
                        remoteClient.notifyMe(messageQueue.remove());
                    } catch (RemoteException e) {
                        map.remove(remoteClient);
                    }
                }
            }
        }
    }
}
