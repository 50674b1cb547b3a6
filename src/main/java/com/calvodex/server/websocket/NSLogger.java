/*
 * Builds, once, a java.util.logging Logger named NotificationService that writes only to rotating
 * files, and hands it out through getInstance().getLogger(). The log directory is logs under the
 * server.home system property, or under user.dir when that property is unset.
 */
package com.calvodex.server.websocket;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class NSLogger{
    
    private static final String LOGGER_NAME = "NotificationService";
    /**
     * Set in initializeLogger; if creating the file handler throws, the logger still has its
     * parent handlers disabled but has no handler of its own.
     */
    private static Logger log = null;
    private static NSLogger instance = null;
    

    private NSLogger() {
        initializeLogger();
    }

    /**
     * Synchronized so that concurrent first calls create the instance, and attach its file
     * handler, only once.
     */
    public static synchronized NSLogger getInstance(){
        if(instance == null){
            instance = new NSLogger();
        }
        return instance;
    }

    private void initializeLogger() {
        FileHandler fileHandler;
        String rootDir = System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("user.dir");
        String fileName = rootDir + File.separator + "logs" + File.separator + LOGGER_NAME + "_%g.txt";
        try {
            log = Logger.getLogger(LOGGER_NAME);
            log.setUseParentHandlers(false);
            // %g in the name becomes the generation number, giving up to 10 files of about
            // 10,000,000 bytes each; append mode keeps existing content across restarts.
            fileHandler = new FileHandler(fileName, 10000000, 10, true);
            fileHandler.setLevel(Level.FINE);
            fileHandler.setFormatter(new FileFormatter());
            log.addHandler(fileHandler);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public Logger getLogger(){
        return log;
    }
    
    private class FileFormatter extends Formatter {

        @Override
        public String format(LogRecord rec) {
            StringBuffer message = new StringBuffer();
            // Each line reads [MM-dd-yyyy]|[HH:mm:ss:SSS]|[LEVEL] : message, stamped with the time
            // of formatting rather than the record's own time.
            message.append("[" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + "]|[" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()) + "]|[" + rec.getLevel().toString() + "] : ");
            // formatMessage fills {0}-style placeholders from the record's parameters, which the
            // NSProvider log calls rely on.
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // The stack trace follows the message text directly, with no separator.
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                    sw.close();
                } catch (Exception ex) {
                    log.log(Level.FINE, "Exception writing log to file.", ex);
                }
            }
            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }
}
