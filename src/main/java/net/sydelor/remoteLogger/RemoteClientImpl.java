/*
 * Receives messages pushed to it over RMI and appends each one to a Swing text area, returning the
 * message unchanged; setTextArea must run before the first notifyMe call.
 */
package net.sydelor.remoteLogger;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JTextArea;

public class RemoteClientImpl extends UnicastRemoteObject implements RemoteClient {

    private JTextArea textArea;

    public RemoteClientImpl() throws RemoteException {
    }

    public void setTextArea(JTextArea textArea) throws RemoteException {
        this.textArea = textArea;
    }

    public String notifyMe(String message) throws RemoteException {
        textArea.append(message);
        return message;
    }
}
