// Stand-in's silent JAIN-SIP logger, so the stack needs no log4j and writes no log files.
package standin;

import gov.nist.core.StackLogger;

import java.util.Properties;

public final class Quiet implements StackLogger {
    public void logStackTrace() {}
    public void logStackTrace(int level) {}
    public int getLineCount() { return 0; }
    public void logException(Throwable t) {}
    public void logDebug(String m) {}
    public void logDebug(String m, Exception e) {}
    public void logTrace(String m) {}
    public void logFatalError(String m) {}
    public void logError(String m) {}
    public boolean isLoggingEnabled() { return false; }
    public boolean isLoggingEnabled(int level) { return false; }
    public void logError(String m, Exception e) {}
    public void logWarning(String m) {}
    public void logInfo(String m) {}
    public void disableLogging() {}
    public void enableLogging() {}
    public void setBuildTimeStamp(String s) {}
    public void setStackProperties(Properties p) {}
    public String getLoggerName() { return "standin"; }
}
