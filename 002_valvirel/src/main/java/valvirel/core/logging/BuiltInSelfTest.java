/*
 * Keeps one on/off switch per self-test category and turns a detected invalid condition into a
 * crash report followed by an immediate JVM halt. configure parses the startup commands once and
 * sets the switches and an optional report directory, which later fail calls read as shared static
 * state. The failIfEnabled variants check a category's switch and, when it is set, call fail. fail
 * writes test, cause, binary, thread and process sections into an in-memory buffer and hands it to
 * publishReportAndShutdown. The WithThrow variants return an UnsupportedOperationException so a
 * caller can use the call inside a throw statement.
 */
package valvirel.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import jdk.internal.vm.annotation.DontInline;

import valvirel.core.Main;
import valvirel.core.config.Flag;
import valvirel.core.config.FlagValueType;
import valvirel.core.config.OptionsTableBuffer;
import valvirel.core.env.BuiltInProfiler;
import valvirel.core.env.TraceExceptions;
import valvirel.core.utils.StringUtils;

public enum BuiltInSelfTest {
	API_PROTECT("API Protection"),
	ARMR("ARMR Engine"),
	ARMR_PATCH("Patch"),
	CLASSLOADING("Class Loading"),
	DE_ESCALATION("Privilege De-escalation"),
	ENVIRONMENT("Environment"),
	HTTP_INPUT("HTTP Input"),
	HTTP_CSRF("HTTP CSRF"),
	LEXING("Tainted Lexical Analysis"),
	LOGGING("Security Logging"),
	NET("Network"),
	RECOMPILER("Recompiler"),
	REFLECTION("Reflection"),
	SERVLET("Servlet API"),
	SQL("SQL API"),
	TAINTDATA("Memory Tainting Metadata"),
	TAINTING("Memory Tainting"),
	TO_STRING("toString usage limited to debugging"),
	TRAMPOLINES("Trampolines");

	/**
	 * Commands are matched ignoring case; any other non-empty command is read as a category name,
	 * optionally prefixed with '-' to disable it.
	 */
	private static final String SHOW_COMMAND = "show";
	private static final String ALL_COMMAND = "all";
	private static final String STAR_COMMAND = "*";
	private static final String FILE_COMMAND = "file=";
	private static final String REPORT_FILE_PREFIX = "WRTK-BIST-";
	private static final String REPORT_FILE_TIME_FORMAT = "yyyyMMdd-HHmmss-SSS";
	private static final String REPORT_FILE_SUFFIX = ".log";
	
	/**
	 * Canonical path of the directory for report files; stays null, so no file is written, unless
	 * a file= command names an existing writable directory.
	 */
	private static String reportDirectory;
	/**
	 * Set on the first non-empty configure call so later calls change nothing.
	 */
	private static boolean configured;

	/**
	 * Starts false for every category and is changed only by configure.
	 */
	private boolean enabled;
	private final String description;

	public static void configure(String[] commands) {
		// An empty array leaves every category disabled and does not set configured, so a later
		// call can still apply settings.
		if (commands.length == 0 || configured) {
			return;
		}
		configured = true;
		boolean showSettings = false;
		// Commands apply in order, so a later one overrides an earlier one: all followed by -sql
		// leaves every category enabled except SQL.
		for (String cmd : commands) {
			cmd = cmd.trim();
			if (cmd.equalsIgnoreCase(SHOW_COMMAND)) {
				showSettings = true;
			} else if (cmd.equalsIgnoreCase(ALL_COMMAND) || cmd.equalsIgnoreCase(STAR_COMMAND)) {
				for (BuiltInSelfTest category : BuiltInSelfTest.class.getEnumConstants()) {
					category.enable();
				}
			} else if (cmd.regionMatches(true, 0, FILE_COMMAND, 0, FILE_COMMAND.length())) {
				String path = cmd.substring(FILE_COMMAND.length(), cmd.length());
				try {
					File file = new File(path);
					// The directory must already exist and be writable; on either failure a
					// warning is logged and any previously accepted directory is kept.
					if (!file.isDirectory()) {
						throw new IOException("Invalid directory");
					}
					if (!file.canWrite()) {
						throw new IOException("Cannot write to directory");
					}
					reportDirectory = file.getCanonicalPath();
				} catch (IOException invalid) {
					String message = invalid.getMessage();
					ConsoleLogger.getInstance().warning("Invalid file option '" + path + "' for com.obnonex.BuiltInSelfTest; " + ((message != null) ? (message) : (invalid.toString())));
				}
			} else {
				if (cmd.length() > 0) {
					try {
						// A leading '-' is stripped before lookup and the rest is upper-cased, so
						// -lexing disables LEXING; names that match no constant only produce a
						// warning.
						boolean disable = cmd.charAt(0) == '-';
						BuiltInSelfTest category = BuiltInSelfTest.valueOf(cmd.substring(disable ? 1 : 0, cmd.length()).toUpperCase());
						if (disable) {
							category.disable();
						} else {
							category.enable();
						}
					} catch (IllegalArgumentException invalid) {
						ConsoleLogger.getInstance().warning("Invalid option '" + cmd + "' for com.obnonex.BuiltInSelfTest");
					}
				}
			}
		}
		// Any enabled category forces a single stderr warning and the settings table, even without
		// the show command.
		for (BuiltInSelfTest next : BuiltInSelfTest.values()) {
			if (next.isEnabled()) {
				showSettings = true;
				System.err.println("Valvirel warning (BuiltInSelfTest): self-testing enabled for command=" + Flag.getValue("com.obnonex.BuiltInSelfTest"));
				break;
			}
		}
		if (showSettings) {
			showSettings();
		}
	}

	/**
	 * Lists every category in declaration order with its lower-cased name, current switch and
	 * description.
	 */
	private static final void showSettings() {
		OptionsTableBuffer tableBuffer = new OptionsTableBuffer("Built-In-Self-Test Flags");
		for (BuiltInSelfTest test : BuiltInSelfTest.class.getEnumConstants()) {
			String command = test.toString().toLowerCase();
			String value = String.valueOf(test.enabled);
			String description = test.description;
			tableBuffer.addOptionTableInfo(FlagValueType.BOOLEAN, command, value, description);
		}
		tableBuffer.logInfo();
	}

	BuiltInSelfTest(String desc) {
		description = desc;
	}

	private void enable() {
		enabled = true;
	}

	private void disable() {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void failIfEnabled() {
		failIfEnabled(description);
	}

	/**
	 * Does nothing when the category is disabled; otherwise the call halts the JVM and does not
	 * return.
	 */
	@DontInline public void failIfEnabled(Object cause) {
		if (isEnabled()) {
			fail(cause);
		}
	}

	/**
	 * When the category is disabled, returns an exception built from the cause for the caller to
	 * throw instead of running the guarded operation.
	 */
	@DontInline public UnsupportedOperationException failIfEnabledWithThrow(Object cause) {
		if (isEnabled()) {
			fail(cause);
		}
		return unsupported(cause);
	}

	@DontInline public UnsupportedOperationException failIfEnabledWithThrow() {
		return failIfEnabledWithThrow(null);
	}

	@DontInline public void failIfEnabled(Object cause, String... details) {
		if (isEnabled()) {
			fail(cause, details);
		}
	}

	/**
	 * A Throwable cause supplies both the message and the chained cause; any other non-null cause
	 * supplies its toString as the message. Anything thrown while reading them is swallowed,
	 * leaving a null message.
	 */
	private UnsupportedOperationException unsupported(Object cause) {
		String message = null;
		Throwable throwable = null;
		try {
			if (cause instanceof Throwable) {
				throwable = (Throwable)cause;
				message = throwable.getMessage();
			} else if (cause != null) {
				message = cause.toString();
			}
		} catch (Throwable suppress) {}
		return new UnsupportedOperationException(message, throwable);
	}

	@DontInline public void fail(Object cause) {
		fail(cause, (String[]) null);
	}

	@DontInline public UnsupportedOperationException failWithThrow(Object cause) {
		return failWithThrow(cause, (String[]) null);
	}

	/**
	 * Sections go into one buffer in a fixed order so the whole report is published at once; a
	 * failure reading the host binary is ignored so the remaining sections still appear.
	 */
	@DontInline public void fail(Object cause, String... details) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		PrintStream ps = new PrintStream(buffer);
		printTestInfo(ps, this);
		printDetailAndCause(ps, cause, details);
		ps.print("Host binary: ");
		try {
			printBinaryInfo(ps, Main.getAgentJarFile());
		} catch (Exception ignore) {}
		printCurrentThreadInfo(ps);
		printProcessInfo(ps);
		publishReportAndShutdown(buffer.toByteArray());
	}

	/**
	 * Normally never returns because fail halts the JVM; the returned exception only gives the
	 * caller something to throw.
	 */
	public UnsupportedOperationException failWithThrow(Object cause, String... details) {
		fail(cause, details);
		return unsupported("JVM shutdown failed");
	}

	/**
	 * Prints the message and the constant name with no separator, so for SQL the text ends in
	 * BuiltInSelfTest.SQL.
	 */
	private static void printTestInfo(PrintStream ps, BuiltInSelfTest test) {
		ps.print("An invalid condition was detected for BuiltInSelfTest.");
		ps.println(test.name());
	}

	/**
	 * Prints the quoted manifest title, version and vendor, then the absolute path and a hex CRC32
	 * of the whole file; a missing path prints unknown.
	 */
	private static void printBinaryInfo(PrintStream ps, File binFile) {
		if (binFile != null && binFile.isFile()) {
			try {
				JarFile jar = new JarFile(binFile);
				Attributes attributes = jar.getManifest().getMainAttributes();
				String title = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
				StringBuilder buffer = new StringBuilder();
				buffer.append('"');
				if (title != null) {
					buffer.append(title);
				}
				String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				if (version != null) {
					buffer.append(" version " + version);
				}
				String vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
				if (vendor != null) {
					buffer.append(", " + vendor);
				}
				jar.close();
				buffer.append("\" at ");
				ps.print(buffer.toString());
			} catch (IOException failed) {}
			// Reached even when the manifest could not be read, in which case the path is printed
			// without the quoted label.
			ps.print(binFile.getAbsolutePath());
			FileInputStream fin = null;
			try {
				CRC32 checksum = new CRC32();
				fin = new FileInputStream(binFile);
				// Reads in 1024-byte chunks until read returns -1, feeding only the bytes actually
				// read into the checksum.
				byte[] buffer = new byte[1024];
				while (true) {
					int read = fin.read(buffer);
					if (read < 0) {
						break;
					}
					checksum.update(buffer, 0, read);
				}
				ps.print(" (CRC32:" + Long.toHexString(checksum.getValue()) + ")");
			} catch (IOException failed) {
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException ignore) {}
				}
			}
			ps.println();
		} else {
			ps.println("unknown");
		}
	}

	/**
	 * Detail words are joined with single spaces and printed only when present; the cause line is
	 * always printed.
	 */
	private static void printDetailAndCause(PrintStream ps, Object cause, String... details) {
		if (details != null && details.length > 0) {
			ps.print("Detail: ");
			ps.println(StringUtils.join(" ", details));
		}
		ps.print("Caused by: ");
		if (cause instanceof Throwable) {
			((Throwable)cause).printStackTrace(ps);
		} else if (cause != null) {
			ps.println(String.valueOf(cause));
		} else {
			// With no cause, the first frame outside Thread and this enum is printed, which points
			// at the code that called the fail method.
			StackTraceElement[] ste = removeThisClassFrames(Thread.currentThread().getStackTrace());
			ps.println(ste.length > 0 ? (ste[0].toString()) : "unknown");
		}
	}

	/**
	 * Drops the leading frames that belong to Thread or to this enum; if every frame does, the
	 * array is returned unchanged.
	 */
	private static StackTraceElement[] removeThisClassFrames(StackTraceElement[] ste) {
		for (int i = 0; i < ste.length; ++i) {
			StackTraceElement s = ste[i];
			if (!s.getClassName().equals(Thread.class.getName()) && !s.getClassName().equals(BuiltInSelfTest.class.getName())) {
				return Arrays.copyOfRange(ste, i, ste.length);
			}
		}
		return ste;
	}

	private static void printCurrentThreadInfo(PrintStream ps) {
		ps.println("---------------  T H R E A D  ---------------");
		ps.print("Current thread: ");
		Thread currentThread = Thread.currentThread();
		printThreadDetail(ps, currentThread);
		// Frames are printed field by field; a null file name is printed as null.
		for (StackTraceElement s : removeThisClassFrames(currentThread.getStackTrace())) {
			ps.print("\tat ");
			ps.print(s.getClassName());
			ps.print(".");
			ps.print(s.getMethodName());
			ps.print("(");
			ps.print(s.getFileName());
			ps.print(":");
			ps.print(s.getLineNumber());
			ps.println(")");
		}
	}

	private static void printProcessInfo(PrintStream ps) {
		ps.println("---------------  P R O C E S S  ---------------");
		ps.println("Command line: ");
		// The sun.java.command system property may be absent, and then null is printed.
		ps.println(System.getProperty("sun.java.command"));
		ps.println("All threads: ( => current thread )");
		Thread currentThread = Thread.currentThread();
		// Lists every live thread once, marking the calling thread with =>.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			ps.print(thread == currentThread ? "=>" : "  ");
			printThreadDetail(ps, thread);
		}
	}

	private static void printThreadDetail(PrintStream ps, Thread thread) {
		ps.print(thread.getClass().getName());
		ps.print(" \"");
		ps.print(thread.getName());
		ps.println('"');
	}

	private static void publishReportAndShutdown(byte[] report) {
		// Profiler and exception traces are shown first so they appear before the report in the
		// output.
		BuiltInProfiler.showNow();
		TraceExceptions.showNow();
		ConsoleLogger.getInstance().severe(new String(report));
		if (reportDirectory != null) {
			try {
				StringBuilder reportName = new StringBuilder();
				reportName.append(REPORT_FILE_PREFIX);
				// The file name is the prefix, a millisecond-resolution timestamp and .log, which
				// keeps reports from repeated failures apart.
				reportName.append(new SimpleDateFormat(REPORT_FILE_TIME_FORMAT).format(new Date()));
				reportName.append(REPORT_FILE_SUFFIX);
				// Any failure while writing the file is swallowed so the halt below still happens.
				FileOutputStream fout = new FileOutputStream(new File(reportDirectory, reportName.toString()));
				fout.write(report);
				fout.flush();
				fout.close();
			} catch (Throwable ignore) {}
		}
		// halt ends the process at once without running shutdown hooks.
		Runtime.getRuntime().halt(-1);
	}
}
