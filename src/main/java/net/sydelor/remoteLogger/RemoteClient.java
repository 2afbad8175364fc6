/*
 * Callback contract a log viewer exports so the server can push each message to it through
 * notifyMe.
 */
package net.sydelor.remoteLogger;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.swing.JTextArea;

public interface RemoteClient extends Remote {

    void setTextArea(JTextArea textArea) throws RemoteException;

    String notifyMe(String message) throws RemoteException;
}
