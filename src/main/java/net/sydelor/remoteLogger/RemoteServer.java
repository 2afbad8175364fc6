/*
 * Remote contract for the log server: clients register or unregister their callback stub, and
 * broadcast sends one message to every registered client.
 */
package net.sydelor.remoteLogger;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteServer extends Remote {

    void register(RemoteClient remoteClient) throws RemoteException;

    void unregister(RemoteClient remoteClient) throws RemoteException;

    void broadcast(String message) throws RemoteException;

    void close() throws RemoteException;
}
