package app.core;

/**
 * @brief Logger for the TCS Core
 */
public class Logger {

    /**
     * @brief log level enum
     */
    public enum LogLevel {
        LOG_INFO, ///< information
        LOG_WARNING, ///< warning
        LOG_ERROR ///< error
    }

    /**
     * @brief logger listener
     */
    public interface LogListener {
        void onLog(LogLevel level, String family, String message);
    }

    private LogListener listener = null;

    public Logger() {
        listener = null;
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener, messages are dropped. The listener runs synchronously on the logging
     * thread.
     */
    public void log(LogLevel level, String family, String message){
        if (listener != null) {
            listener.onLog(level, family, message);
        }
    }
}
