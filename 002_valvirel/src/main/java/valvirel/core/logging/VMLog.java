/*
 * Writes timestamped, category-filtered lines to an optional file through static methods that all
 * delegate to one shared instance. configureInstance builds that instance and must run before any
 * logging call. Each call goes through writeOut, which drops the message unless a stream is open
 * and its category was selected. The Throwable variants add a stack trace only after the header
 * line is written, and the WithTrace variants append the nearest caller frames outside this class.
 */
package valvirel.core.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import valvirel.core.ai.AgentInterface;
import valvirel.core.ai.Capabilities;
import valvirel.core.utils.StringUtils;

public final class VMLog {
	public final static String DATE_TIME_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";
	/**
	 * SimpleDateFormat is not thread-safe, so every use is synchronized on this shared instance.
	 */
	private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT); 

	private final PrintStream log;
	// Separate stream wrapping log, used by Throwable.printStackTrace
	private final PrintStream logStream;
	private final Set<LogCategory> logCategories;
	/**
	 * How many caller frames the WithTrace variants append.
	 */
	private final int numberOfCallersToPrint;
	
	/**
	 * Replaced on each configureInstance call.
	 */
	private static VMLog INSTANCE;
	
	/**
	 * ERROR remains only for the deprecated error methods.
	 */
	enum LogLevel {
		@Deprecated
		ERROR,
		INFO,
		DEBUG;
	}
	
	/**
	 * An existing directory gets a new file named vm_ts<boot millis>_pid<pid>.log; any other path
	 * is used as a file and appended to; a null name leaves logging off.
	 */
	public static void configureInstance(String logFileOrDirName, int numberOfCallersToPrint, String [] categories /*can be Null*/){
		String logFileName = null;
		if (logFileOrDirName != null) {
			final File logFileOrDir = new File(logFileOrDirName);
			
			if ( logFileOrDir.exists() && logFileOrDir.isDirectory()/*dir name*/) {
				logFileName = new File(logFileOrDirName, "vm_ts"+getLogTimeStamp()+"_pid"+getPID()+".log").getAbsolutePath();		
			} else { // if file exists - we append, if not - will create new
				logFileName = logFileOrDirName;
			}
		}

		final Set<LogCategory> logCategories = LogCategory.fromNames(categories);
		
		// Without a file name, or if the file cannot be opened, the stream stays null and every
		// write is skipped.
		final PrintStream log = StringUtils.isNullOrEmpty(logFileName) ? null : parseLogDestination(logFileName);
		
		INSTANCE = new VMLog(log, logCategories, numberOfCallersToPrint);
	}
	
	VMLog(final PrintStream log, final Set<LogCategory> logCategories, int numberOfCallersToPrint){
		this.log = log;
		this.logCategories = logCategories;
		this.numberOfCallersToPrint = numberOfCallersToPrint;
		this.logStream = (log == null) ? null : new PrintStream(log);
	}
	
	private static long getLogTimeStamp() {
		// Uses the agent boot timestamp capability, falling back to the current time in
		// milliseconds.
		return AgentInterface.getCapability( Capabilities.AGENT_BOOT_TIMESTAMP, Long.valueOf(System.currentTimeMillis()) ).longValue();
	}

	private static String getPID() {
		return StringUtils.substringTo(ManagementFactory.getRuntimeMXBean().getName(), "@");
	}
	
	/**
	 * Opens in append mode; on failure the path is reported on stderr and null is returned, which
	 * turns logging off.
	 */
	private static PrintStream parseLogDestination(final String arg) {
		try {
			return new PrintStream(new FileOutputStream(arg, true)); // true == append to existing file
		} catch (final FileNotFoundException e) {
			System.err.println("Cannot open '" + arg + "' for writing.");
			return null;
		}
	}
	
	/**
	 * Discards everything; getDebugStream hands it out when no log file is open.
	 */
	private static final class NopeOutputStream extends OutputStream{

		@Override
		public void write(int b) throws IOException {}

		@Override
		public void write(byte[] b) throws IOException {}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {}

		@Override
		public void flush() throws IOException {}

		@Override
		public void close() throws IOException {}
		
		
	}
	
	/**
	 * Returns true only when the line was written, which tells the Throwable variants whether to
	 * print a trace; lines look like date: [INFO.SQLI] message.
	 */
	private boolean writeOut(final LogLevel logLevel, final LogCategory logCategory, final Object message) {
		if (log != null && logCategories.contains(logCategory)) {
			final String logLevelAndCategoryName = logLevel.toString() + (logCategory == null ? "_" : "." + logCategory.name());
			final String date;
			synchronized (TIMESTAMP_FORMAT) {
				date = TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
			}			
			log.println(String.format("%s: [%s] %s", date , logLevelAndCategoryName, message));
			return true;
		}
		return false;
	}
	
	private void logGenericWithTrace(final LogLevel level, final LogCategory logCategory, final String message){
		writeOut(level, logCategory, message + " <CALLERS: " + StringUtils.join(getCallerClasses(), ", ") + ">" );
	}
	
	void logGeneric(final LogLevel level, final LogCategory logCategory, final String message) {
		writeOut(level, logCategory, message);
	}
	
	private void logGenericWithTrace(final LogLevel level, final LogCategory logCategory, final Throwable error){
		if (writeOut(level, logCategory, "<CALLERS: " + StringUtils.join(getCallerClasses(), ", ") + ">, stack trace:")) {
			// Locking logStream keeps one trace's lines together when several threads log at once.
			synchronized (logStream) {
				error.printStackTrace(logStream);
				logStream.flush();
			}
		}
	}
	
	private void logGeneric(final LogLevel level, final LogCategory logCategory, final Throwable error) {
		if (writeOut (level, logCategory, "stack trace:")) {
			synchronized (logStream) {
				error.printStackTrace(logStream);
				logStream.flush();
			}
		}
	}	
	
	public static void debugWithTrace(final LogCategory logCategory, final Throwable error){
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, error);
	}
	
	public static void debugWithTrace(final LogCategory logCategory, final String message){
		INSTANCE.logGenericWithTrace(LogLevel.DEBUG, logCategory, message);
	}
	
	public static void debug(final LogCategory logCategory, final Throwable error){
		INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, error);
	}
	
	public static void debug(final LogCategory logCategory, final String message){
		INSTANCE.logGeneric(LogLevel.DEBUG, logCategory, message);
	}
	
	public static void info(final LogCategory logCategory, final Throwable error){
		INSTANCE.logGeneric(LogLevel.INFO, logCategory, error);
	}
	
	public static void info(final LogCategory logCategory, final String message){
		INSTANCE.logGeneric(LogLevel.INFO, logCategory, message);
	}
	
	@Deprecated
	public static void error(final LogCategory logCategory, final Throwable error){
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, error);
	}
	
	@Deprecated
	public static void error(final LogCategory logCategory, final String message){
		INSTANCE.logGeneric(LogLevel.ERROR, logCategory, message);
	}
	
	/**
	 * Returns the log stream itself or a discarding stream, so callers can write without a null
	 * check.
	 */
	public static OutputStream getDebugStream() {
		final PrintStream instanceStream = INSTANCE.log;
		return instanceStream != null ? instanceStream : new NopeOutputStream();
	}
	
	private String[] getCallerClasses() {
		return getCallerClass(numberOfCallersToPrint);
	}
	
	/**
	 * Starts at index 1 to skip the getStackTrace frame and skips every frame whose text starts
	 * with this class name, nested classes included. It stops after stackHeight other frames, so
	 * zero or less gives an empty array.
	 */
	private static String[] getCallerClass(final int stackHeight) {
		final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack == null) {
			return new String[] { "<trace unavailable>" };
		}
		
		int count = stackHeight;
		final ArrayList<String> traces = new ArrayList<String>();
		for (int i = 1; i < stack.length && count > 0; ++i) {
			final String trace = stack[i].toString();
			if (!trace.startsWith(VMLog.class.getName())) {
				traces.add(trace);
				--count;
			}
        }
		return traces.toArray(new String[0]);
	}
	
}
