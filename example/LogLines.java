import java.util.Scanner;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

// Logs each line of standard input through the log4j configuration named by the argument.
public class LogLines {

    /**
     * args[0] must name a log4j properties file; with no argument this throws before any logging.
     */
    public static void main(String[] args) {
        PropertyConfigurator.configure(args[0]);
        Logger logger = Logger.getLogger(LogLines.class);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            logger.info(in.nextLine());
        }
        // Closes every appender once input ends, so each can flush and release what it holds.
        LogManager.shutdown();
    }
}
