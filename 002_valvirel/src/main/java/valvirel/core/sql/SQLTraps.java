/*
 * Intercepts JDBC-style calls made through reflective access helpers, so that SQL text the tainter
 * flags as tainted is checked by an SQLIBackend before the driver runs it, and values read back
 * from the database are returned tainted. The direct statement methods check taint, fetch a
 * backend and start a thread event. They then detect the vendor, verify the syntax, call the
 * driver and, on an SQLException, hand the error code to the backend before rethrowing. The
 * prepare methods verify the SQL against the connection and record it against the new statement
 * with storeTaintedSQL. The no-argument prepared execute methods later pass only that statement
 * and the error code to the backend. Connections taken from data sources trigger vendor detection,
 * and the backend is fetched from the provider on every call; when it is null, calls go straight
 * to the driver.
 */
package valvirel.core.sql;

import valvirel.core.access.SQLExceptionAccess;
import valvirel.core.access.SqlCallableStatementAccess;
import valvirel.core.access.SqlClobAccess;
import valvirel.core.access.SqlConnectionAccess;
import valvirel.core.access.SqlDataSourceAccess;
import valvirel.core.access.SqlDatabaseMetaDataAccess;
import valvirel.core.access.SqlNClobAccess;
import valvirel.core.access.SqlPreparedStatementAccess;
import valvirel.core.access.SqlResultSetAccess;
import valvirel.core.access.SqlStatementAccess;
import valvirel.core.access.SqlXmlAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.UnsafeUtils;

public class SQLTraps {

	/**
	 * Used only for the debug message written when the product name cannot be read.
	 */
	private static final LogCategory LOG_CATEGORY = LogCategory.SECURITY;

	/**
	 * Serves two roles: deciding whether an incoming SQL string is tainted, and marking strings
	 * and objects read back from the database; the three-argument constructor builds it with
	 * TaintSource.DATABASE.
	 */
	private final Tainter tainter;

	/**
	 * One cache per SQLTraps instance, shared by every guarded method; a null from startEvent
	 * sends that call down the plain path, so its SQL is neither verified nor recorded.
	 */
	private final ThreadEventCache EVENTS = new ThreadEventCache();

	/**
	 * Queried afresh on every call rather than cached, and allowed to return null, which every
	 * caller treats as "no checking".
	 */
	private final SQLIBackendProvider sqliBackendProvider;

	/**
	 * Convenience constructor that wraps the tainting service in a Tainter whose source is
	 * DATABASE, then delegates to the two-argument constructor.
	 */
	public SQLTraps(
		final SQLIBackendProvider sqliBackendProvider,
		final TaintingService taintingService,
		final TaintDataFactory taintDataFactory
	) {
		this(
			sqliBackendProvider,
			new Tainter(
				taintingService,
				TaintSource.DATABASE,
				taintDataFactory
			)
		);
	}

	/**
	 * Stores both collaborators as given, with no null checks; a null tainter or provider fails
	 * only when a trapped method first uses it.
	 */
	public SQLTraps(
		final SQLIBackendProvider sqliBackendProvider,
		final Tainter tainter
	) {
		this.tainter = tainter;
		this.sqliBackendProvider = sqliBackendProvider;
	}

	/**
	 * Fails fast with a message-less NullPointerException, before any taint test or backend work,
	 * so a null statement or connection never reaches the backend.
	 */
	private static void checkNull(final Object target) {
		if (target == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Vendor detection runs first so the backend has the vendor for this connection cached before
	 * verifySyntaxMutation inspects the SQL; an exception from either step propagates and, as
	 * callers invoke this before the driver, the SQL is then never executed.
	 */
	private void verifyQueryAndApplyAction(
		final SQLIBackend backend,
		final QueryType queryType,
		final String sql,
		final Object connection
	) throws Exception {
		this.checkDatabaseProductName(connection);

		backend.verifySyntaxMutation(queryType, sql, connection);
	}

	/**
	 * For plain statements the connection is not passed in, so it is read back from the statement
	 * itself; the query type is always STATEMENT here.
	 */
	private void verifyNonPreparedQueryAndApplyAction(
		final SQLIBackend backend,
		final String sql,
		final Object statement
	) throws Exception {

		this.verifyQueryAndApplyAction(
			backend,
			QueryType.STATEMENT,
			sql,
			SqlStatementAccess.get().getConnection(statement)
		);
	}

	/**
	 * Reads the database product name from the connection's metadata and caches the
	 * detected vendor on the backend, so that later query checks on this connection
	 * can use it. Unknown vendors are logged.
	 *
	 * @param connection The Connection for which the metaData is checked and cached
	 */
	private void checkDatabaseProductName(Object connection) {
		// Passing a null URL makes the two-argument form read the URL from the metadata if the
		// vendor turns out to be unknown.
		checkDatabaseProductName(connection, null);
	}

	/**
	 * Returns early with no backend, with autodetection off, or when the backend already reports
	 * the vendor known for this connection, so the metadata round trip is skipped in those cases.
	 */
	void checkDatabaseProductName(Object connection, String urlOptional) {
		final SQLIBackend backend = this.sqliBackendProvider.getSQLIBackend();

		if (backend == null) {
			return;
		}

		if (!backend.isDatabaseVendorAutodetectionOn()) {
			return;
		}

		if (!backend.isDatabaseVendorKnown(connection)) {
			try {
				// A closed connection is left uncached, so a later call on it tries detection
				// again.
				if (SqlConnectionAccess.get().isClosed(connection)) {
					return;
				}

				final Object databaseMetaData = SqlConnectionAccess.get().getMetaData(connection);
				final String databaseProductName = SqlDatabaseMetaDataAccess.get()
						.getDatabaseProductName(databaseMetaData);

				// A null vendor marks an unrecognised product name; it is still cached below
				// before being logged.
				final DatabaseVendor databaseVendor = DatabaseVendor.fromProductName(databaseProductName);
				// The cache is written even when the vendor is null, so the backend records the
				// lookup result whether or not the product was recognised.
				backend.cacheDatabaseProductName(connection, databaseVendor);
				if (databaseVendor == null) {
					// A caller-supplied URL avoids an extra metadata call; otherwise the URL is
					// read from the same metadata object.
					final String url = (urlOptional != null) ? urlOptional
							: SqlDatabaseMetaDataAccess.get().getURL(databaseMetaData);
					backend.logUnknownDatabaseVendor(url, databaseProductName);
				}
			}
			catch (final Exception ignore) {
				// Every failure here is swallowed and logged at debug level, so vendor detection
				// can never stop a connection from being returned or a query from running.
				VMLog.debug(LOG_CATEGORY, "Failure while retrieving database product name");
			}
		}
	}

	/**
	 * Each connection handed out by the data source gets vendor detection before the caller sees
	 * it; driver exceptions from getConnection propagate unchanged.
	 */
	Object getConnection(final Object dataSource) throws Exception {
		final Object connection = SqlDataSourceAccess.get().getConnection(dataSource);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Same as the no-credential form; the user and password go only to the driver and are not
	 * passed to the backend.
	 */
	Object getConnection(final Object dataSource, final String user, final String pass) throws Exception {
		final Object connection = SqlDataSourceAccess.get().getConnection(dataSource, user, pass);
		checkDatabaseProductName(connection);
		return connection;
	}

	/**
	 * Batches use no thread event and no error-code reporting: tainted SQL is verified once here,
	 * and the SQL is then added to the batch unless verification threw.
	 */
	void addBatch(final Object statement, final String sql) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		// The taint test comes first, so the provider is only asked for a backend when the SQL is
		// tainted; the backend is assigned inside the condition.
		if (this.tainter.isStringTainted(sql) && (backend = this.sqliBackendProvider.getSQLIBackend()) != null) {
			this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
		}
		SqlStatementAccess.get().addBatch(statement, sql);
	}

	/**
	 * Template for all direct-statement execute variants: the driver result is returned unchanged,
	 * and only the tainted path adds verification and error reporting.
	 */
	boolean execute(final Object statement, final String sql) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		// Short-circuit order matters: startEvent is only called once the SQL is tainted and a
		// backend exists, so an event is never started without the finally block below ending it.
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql);
				}
				catch (final Exception sqlException) {
					// The backend receives the tainted SQL with the driver's vendor error code; if
					// verifyForInvalidSQLQuery itself throws, that exception replaces the
					// driver's.
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				// Runs on a normal return, on a verification failure and on a driver exception
				// alike, so the thread event is always closed once started.
				event.endEvent();
			}
		}
		else {
			// Taken when the SQL is untainted, no backend is available or no event could be
			// started; the driver is called with no checks at all.
			return SqlStatementAccess.get().execute(statement, sql);
		}
	}

	boolean execute(final Object statement, final String sql, final int autoGeneratedKeys) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().execute(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same flow as execute(statement, sql); the column index array is forwarded as-is and plays no
	 * part in the checks.
	 */
	boolean execute(final Object statement, final String sql, final int[] columnIndexes) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().execute(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same flow as execute(statement, sql); the column names are forwarded as-is and plays no part
	 * in the checks.
	 */
	boolean execute(final Object statement, final String sql, final String[] columnNames) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().execute(statement, sql, columnNames);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().execute(statement, sql, columnNames);
		}
	}

	/**
	 * Same guarded flow as execute; the driver's result set is returned as-is, and the values are
	 * tainted only when read through the ResultSet_ methods below.
	 */
	Object executeQuery(final Object statement, final String sql) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeQuery(statement, sql);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeQuery(statement, sql);
		}
	}

	/**
	 * Same guarded flow as execute; the update count is returned unchanged.
	 */
	int executeUpdate(final Object statement, final String sql) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeUpdate(statement, sql);
		}
	}

	int executeUpdate(final Object statement, final String sql, final int autoGeneratedKeys) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same as executeUpdate(statement, sql), forwarding the column indexes.
	 */
	int executeUpdate(final Object statement, final String sql, final int[] columnIndexes) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same as executeUpdate(statement, sql), forwarding the column names.
	 */
	int executeUpdate(final Object statement, final String sql, final String[] columnNames) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeUpdate(statement, sql, columnNames);
		}
	}

	/**
	 * Same guarded flow as executeUpdate, returning the driver's long count.
	 */
	long executeLargeUpdate(final Object statement, final String sql) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql);
		}
	}

	long executeLargeUpdate(
		final Object statement,
		final String sql,
		final int autoGeneratedKeys
	) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, autoGeneratedKeys);
		}
	}

	/**
	 * Same as executeLargeUpdate(statement, sql), forwarding the column indexes.
	 */
	long executeLargeUpdate(
		final Object statement,
		final String sql,
		final int[] columnIndexes
	) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnIndexes);
		}
	}

	/**
	 * Same as executeLargeUpdate(statement, sql), forwarding the column names.
	 */
	long executeLargeUpdate(
		final Object statement,
		final String sql,
		final String[] columnNames
	) throws Exception {
		checkNull(statement);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyNonPreparedQueryAndApplyAction(backend, sql, statement);
				try {
					return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
				}
				catch (final Exception sqlException) {
					if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
						backend.verifyForInvalidSQLQuery(sql, SQLExceptionAccess.get().getErrorCode(sqlException));
					}
					throw sqlException;
				}
			}
			finally {
				event.endEvent();
			}
		}
		else {
			return SqlStatementAccess.get().executeLargeUpdate(statement, sql, columnNames);
		}
	}

	/**
	 * Prepared execution has no SQL argument and no pre-check or thread event; only the failure
	 * path involves the backend, which gets the statement that prepareStatement or prepareCall
	 * tied to its tainted SQL through storeTaintedSQL.
	 */
	boolean execute(final Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return SqlPreparedStatementAccess.get().execute(preparedStatement);
		}
		catch (final Exception sqlException) {
			if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
				// The backend is looked up only after a failure, so successful executions cost no
				// provider call.
				final SQLIBackend backend = this.sqliBackendProvider.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
						SQLExceptionAccess.get().getErrorCode(sqlException),
						preparedStatement
					);
				}
			}
			throw sqlException;
		}
	}

	/**
	 * Unlike its siblings this method declares no checked exceptions, so the caught failure cannot
	 * simply be rethrown.
	 */
	long executeLargeUpdate(final Object preparedStatement) {
		checkNull(preparedStatement);

		try {
			return SqlPreparedStatementAccess.get().executeLargeUpdate(preparedStatement);
		}
		catch (final Exception failed) {
			if (SQLExceptionAccess.get().isInstanceOf(failed)) {
				SQLIBackend backend = this.sqliBackendProvider.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
						SQLExceptionAccess.get().getErrorCode(failed),
						preparedStatement
					);
				}
			}
			// The failure is handed to UnsafeUtils.throwException and its result is thrown, which
			// lets the catch block end without a return value and keeps the method free of a
			// throws clause.
			throw UnsafeUtils.throwException(failed);
		}
	}

	/**
	 * Same failure-only reporting as execute(preparedStatement), returning the driver's result set
	 * unchanged.
	 */
	Object executeQuery(final Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return SqlPreparedStatementAccess.get().executeQuery(preparedStatement);
		}
		catch (final Exception sqlException) {
			if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
				final SQLIBackend backend = this.sqliBackendProvider.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
						SQLExceptionAccess.get().getErrorCode(sqlException),
						preparedStatement
					);
				}
			}
			throw sqlException;
		}
	}

	/**
	 * Same failure-only reporting as execute(preparedStatement), returning the update count
	 * unchanged.
	 */
	int executeUpdate(final Object preparedStatement) throws Exception {
		checkNull(preparedStatement);

		try {
			return SqlPreparedStatementAccess.get().executeUpdate(preparedStatement);
		}
		catch (final Exception sqlException) {
			if (SQLExceptionAccess.get().isInstanceOf(sqlException)) {
				final SQLIBackend backend = this.sqliBackendProvider.getSQLIBackend();
				if (backend != null) {
					backend.verifyForInvalidSQLQuery(
						SQLExceptionAccess.get().getErrorCode(sqlException),
						preparedStatement
					);
				}
			}

			throw sqlException;
		}
	}

	/**
	 * String results from callable statements go through taintForce, while the Object getters
	 * below go through taint.
	 */
	String getNString(final Object callableStatement, final String parameterName) throws Exception {
		return this.tainter.taintForce(
			SqlCallableStatementAccess.get().getNString(callableStatement, parameterName)
		);
	}

	String getNString(final Object callableStatement, final int parameterIndex) throws Exception {
		return this.tainter.taintForce(
			SqlCallableStatementAccess.get().getNString(callableStatement, parameterIndex)
		);
	}

	/**
	 * The CallableStatement_ prefix keeps these getters apart from the ResultSet_ getters that
	 * share their parameter shapes; the fetched object is passed to taint before being returned.
	 */
	Object CallableStatement_getObject(final Object callableStatement, final String parameterName)
		throws Exception {
		return this.tainter.taint(SqlCallableStatementAccess.get().getObject(callableStatement, parameterName));
	}

	Object CallableStatement_getObject(final Object callableStatement, final int parameterIndex) throws Exception {
		return this.tainter.taint(SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex));
	}

	/**
	 * The map argument is forwarded to the driver untouched; only the returned object is tainted.
	 */
	Object CallableStatement_getObject(
		final Object callableStatement,
		final String parameterName,
		final Object map
	) throws Exception {
		return this.tainter.taint(SqlCallableStatementAccess.get().getObject(callableStatement, parameterName, map));
	}

	Object CallableStatement_getObject(
		final Object callableStatement,
		final int parameterIndex,
		final Object map
	) throws Exception {
		return this.tainter.taint(SqlCallableStatementAccess.get().getObject(callableStatement, parameterIndex, map));
	}

	/**
	 * Output parameters read as strings are tainted with taintForce, the same as getNString.
	 */
	String getString(final Object callableStatement, final String parameterName) throws Exception {
		return this.tainter.taintForce(SqlCallableStatementAccess.get().getString(callableStatement, parameterName));
	}

	String getString(final Object callableStatement, final int parameterIndex) throws Exception {
		return this.tainter.taintForce(SqlCallableStatementAccess.get().getString(callableStatement, parameterIndex));
	}

	/**
	 * Tainted SQL is verified as CALLABLE_STATEMENT, and the resulting statement is recorded with
	 * its SQL so later failures on it can be reported; if the driver throws while preparing,
	 * nothing is recorded and the event is still ended.
	 */
	Object prepareCall(final Object connection, final String sql) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);
				final Object statement = SqlConnectionAccess.get().prepareCall(connection, sql);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		// Untainted SQL, a missing backend or no event leaves the call unrecorded, so
		// prepared-execute failures on this statement have no stored SQL behind them.
		return SqlConnectionAccess.get().prepareCall(connection, sql);
	}

	/**
	 * Same flow as prepareCall(connection, sql), forwarding type and concurrency to the driver on
	 * both paths.
	 */
	Object prepareCall(
		final Object connection,
		final String sql,
		final int resultSetType,
		final int resultSetConcurrency
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareCall(
					connection,
					sql,
					resultSetType,
					resultSetConcurrency
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareCall(connection, sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Same flow as prepareCall(connection, sql), with holdability forwarded as well.
	 */
	Object prepareCall(
		final Object connection,
		final String sql,
		final int resultSetType,
		final int resultSetConcurrency,
		final int resultSetHoldability
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.CALLABLE_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareCall(
					connection,
					sql,
					resultSetType,
					resultSetConcurrency,
					resultSetHoldability
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareCall(
			connection,
			sql,
			resultSetType,
			resultSetConcurrency,
			resultSetHoldability
		);
	}

	/**
	 * Same flow as prepareCall but verified as PREPARED_STATEMENT; storeTaintedSQL must come after
	 * the driver call, since the statement object is the key it records against.
	 */
	Object prepareStatement(final Object connection, final String sql) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(connection, sql);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(connection, sql);
	}

	Object prepareStatement(
		final Object connection,
		final String sql,
		final int autoGeneratedKeys
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(
					connection,
					sql,
					autoGeneratedKeys
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(connection, sql, autoGeneratedKeys);
	}

	/**
	 * Same flow as prepareStatement(connection, sql), forwarding the column indexes.
	 */
	Object prepareStatement(
		final Object connection,
		final String sql,
		final int[] columnIndexes
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(
					connection,
					sql,
					columnIndexes
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(connection, sql, columnIndexes);
	}

	/**
	 * Same flow as prepareStatement(connection, sql), forwarding type and concurrency.
	 */
	Object prepareStatement(
		final Object connection,
		final String sql,
		final int resultSetType,
		final int resultSetConcurrency
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(
					connection,
					sql,
					resultSetType,
					resultSetConcurrency
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(
			connection,
			sql,
			resultSetType,
			resultSetConcurrency
		);
	}

	/**
	 * Same flow as prepareStatement(connection, sql), forwarding type, concurrency and
	 * holdability.
	 */
	Object prepareStatement(
		final Object connection,
		final String sql,
		final int resultSetType,
		final int resultSetConcurrency,
		final int resultSetHoldability
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(
					connection,
					sql,
					resultSetType,
					resultSetConcurrency,
					resultSetHoldability
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(
			connection,
			sql,
			resultSetType,
			resultSetConcurrency,
			resultSetHoldability
		);
	}

	/**
	 * Same flow as prepareStatement(connection, sql), forwarding the column names.
	 */
	Object prepareStatement(
		final Object connection,
		final String sql,
		final String[] columnNames
	) throws Exception {
		checkNull(connection);

		SQLIBackend backend;
		ThreadEvent event;
		if (
			this.tainter.isStringTainted(sql) &&
			(backend = this.sqliBackendProvider.getSQLIBackend()) != null &&
			(event = this.EVENTS.startEvent()) != null
		) {
			try {
				this.verifyQueryAndApplyAction(backend, QueryType.PREPARED_STATEMENT, sql, connection);

				final Object statement = SqlConnectionAccess.get().prepareStatement(
					connection,
					sql,
					columnNames
				);
				backend.storeTaintedSQL(statement, sql);

				return statement;
			}
			finally {
				event.endEvent();
			}
		}

		return SqlConnectionAccess.get().prepareStatement(connection, sql, columnNames);
	}

	/**
	 * Column values read as strings are returned through taintForce, so strings coming back from a
	 * query are marked with the tainter's source.
	 */
	String ResultSet_getNString(final Object resultSet, final int columnIndex) throws Exception {
		return this.tainter.taintForce(
			SqlResultSetAccess.get().getNString(resultSet, columnIndex)
		);
	}

	String ResultSet_getNString(final Object resultSet, final String columnName) throws Exception {
		return this.tainter.taintForce(
			SqlResultSetAccess.get().getNString(resultSet, columnName)
		);
	}

	/**
	 * The plain getString overloads mirror the getNString ones, by index and by label.
	 */
	String ResultSet_getString(final Object resSet, final int columnIndex) throws Exception {
		return this.tainter.taintForce(
			SqlResultSetAccess.get().getString(resSet, columnIndex)
		);
	}

	String ResultSet_getString(final Object resSet, final String columnLabel) throws Exception {
		return this.tainter.taintForce(
			SqlResultSetAccess.get().getString(resSet, columnLabel)
		);
	}

	/**
	 * Arrays and generic objects go through taint rather than taintForce, like the
	 * callable-statement object getters.
	 */
	Object ResultSet_getArray(final Object resSet, final int columnIndex) throws Exception {
		return this.tainter.taint(SqlResultSetAccess.get().getArray(resSet, columnIndex));
	}

	Object ResultSet_getObject(final Object resSet, final int columnIndex) throws Exception {
		return this.tainter.taint(
			SqlResultSetAccess.get().getObject(resSet, columnIndex)
		);
	}

	Object ResultSet_getArray(final Object resSet, final String columnLabel) throws Exception {
		return this.tainter.taint(SqlResultSetAccess.get().getArray(resSet, columnLabel));
	}

	Object ResultSet_getObject(final Object resSet, final String columnLabel) throws Exception {
		return this.tainter.taint(
			SqlResultSetAccess.get().getObject(resSet, columnLabel)
		);
	}

	/**
	 * Large character values read piecewise are tainted on every call; position and length are
	 * passed to the driver unchecked.
	 */
	String getSubString(
		final Object clob,
		final long position,
		final int length
	) throws Exception {
		return this.tainter.taintForce(
			SqlClobAccess.get().getSubString(clob, position, length)
		);
	}

	/**
	 * Same as getSubString, calling the NClob helper's getSubstring.
	 */
	String getSubStringNclob(
		final Object nclob,
		final long position,
		final int length
	) throws Exception {
		return this.tainter.taintForce(
			SqlNClobAccess.get().getSubstring(nclob, position, length)
		);
	}

	/**
	 * The whole XML value, read as one string, is returned through taintForce.
	 */
	String getStringSQLXML(final Object sqlXml) throws Exception {
		return this.tainter.taintForce(
			SqlXmlAccess.get().getString(sqlXml)
		);
	}
}
