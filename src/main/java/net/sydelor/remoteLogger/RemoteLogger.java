/*
 * Looks up a remote server by the RMI URL given as the first argument, shows each message it
 * pushes in a scrollable window titled with that URL, and unregisters from the server when the
 * window closes.
 */
package net.sydelor.remoteLogger;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.Naming;
import java.rmi.RemoteException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// The remote log viewer: shows the lines the server at the URL sends it.
public class RemoteLogger {

    public static void main(String[] args) throws Exception {
        final RemoteServer server = (RemoteServer) Naming.lookup(args[0]);
        final RemoteClientImpl client = new RemoteClientImpl();
        JTextArea textArea = new JTextArea(25, 80);
        client.setTextArea(textArea);
        JFrame frame = new JFrame(args[0]);
        frame.add(new JScrollPane(textArea));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Window listeners run before EXIT_ON_CLOSE ends the process, so the client is dropped
        // first; a failed unregister is only printed.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                    server.unregister(client);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
        frame.pack();
        frame.setVisible(true);
        // Registration comes last, so no message can arrive before the text area is on screen.
        server.register(client);
    }
}
