package tasks;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends trace lines to one file per day inside traceDir. A null directory turns tracing off.
 */
public class DIFTrace implements DIFTraceInterface {

    private final String DATE_FORMAT = "yyyy-MM-dd";
    private String identifier;
    private final String LOG_PREFIX = "/DIFtrace-";
    private final String LOG_SUFIX = ".log";
    /**
     * 24-hour clock, so 01:00 and 13:00 are told apart.
     */
    private final String TIME_FORMAT = "HH:mm:ss.SSS";
    private String traceDir;
    private int traceLevel;

    public DIFTrace(int traceLevelParam, String identifierParam, String traceDirParam) {
        // The default already starts with '.', matching the form that setIdentifier produces. An
        // identifier passed to the constructor gets no dot added.
        if (identifierParam == null) {
            this.identifier = ".00000000000000000000000000000000";
        } else {
            this.identifier = identifierParam;
        }
        this.traceDir = traceDirParam;
        this.traceLevel = traceLevelParam;
    }

    public void doTrace(String trace) {
        doTrace(trace, 3);
    }

    /**
     * Lower levels are more important. A message is written only when its level is at most
     * traceLevel, so with traceLevel 3, levels 1 to 3 are written and level 4 is skipped.
     */
    public void doTrace(String trace, int level) {
        if (getTraceDir() == null) {
            return;
        }
        try {
            // if the level of the message is higher than the configured trace level
            // exit method
            if (level > getTraceLevel()) {
                return;
            }

            //Build the date formater and set it to display the YEAR, MONTH AND DAY //
            DateFormat date = new SimpleDateFormat(DATE_FORMAT);
            // Build the date formater to display the time in format hr:min:sec:mile //
            DateFormat time = new SimpleDateFormat(TIME_FORMAT);
            // Get the current time //                        
            Date myDate = new Date();

            // Assemble parts of the message to write to the trace //
            StringBuffer filePath = new StringBuffer(getTraceDir());
            StringBuffer line = new StringBuffer(time.format(myDate));

            // Build the daily trace file name
            filePath.append(LOG_PREFIX).append(date.format(myDate)).append(LOG_SUFIX);
            // Synchronises on this instance only, so two DIFTrace objects can still write to the
            // same daily file at the same moment.
            synchronized (this) {
                // open the daily trace file; it is closed even when the write fails
                try (FileWriter fileWriter = new FileWriter(filePath.toString(), true)) {
                    // Line layout is time, identifier, a '.', then the text. For example,
                    // "10:15:02.123.ABC.message".
                    line.append(this.getIdentifier()).append('.').append(trace).append("\n");

                    // write the new line in the file
                    fileWriter.write(line.toString());
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Write a trace message to the daily trace file
     * using the default trace level (3).
     */
    public void DoTrace(String trace) {
        doTrace(trace);
    }

    /**
     * Send a message to the daily trace file
     * The message is written only if its level is not higher than the configured trace level.
     */
    public void DoTrace(String trace, int level) {
        doTrace(trace, level);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTraceDir() {
        return traceDir;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    protected void setIdentifier(String identifierValue) {
        if (identifierValue != null) {
            // Adds a leading dot. A null value leaves the current identifier unchanged.
            this.identifier = '.' + identifierValue;
        }
    }

    protected void setTraceDir(String traceDirValue) {
        this.traceDir = traceDirValue;
    } // End setTraceDir

    protected void setTraceLevel(int level) {
        this.traceLevel = level;
    }
}
// End class declaration
