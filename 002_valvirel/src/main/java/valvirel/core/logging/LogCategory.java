/*
 * Names the areas that VMLog can filter on, and turns configured names into a set of them.
 */
package valvirel.core.logging;

import java.util.EnumSet;
import java.util.Set;

public enum LogCategory {
	ARMR,
	CLASS_LOADER_SUPPORT,
	CSRF_SAME_ORIGIN,
	CSRF_STP,
	DESERIAL,
	HTTP,
	HTTP_INPUT,
	JMX,
	LOGGING,
	RECOMPILER,
	LOG_COMPILATION,
	RULES_UPDATER_SERVICE,
	SECURITY,
	SERVLET,
	SQLI,
	TAINTING,
	XSS;
	
	final static EnumSet<LogCategory> ALL_CATEGORIES = EnumSet.allOf(LogCategory.class);
	
	/**
	 * Null or no names select every category; each name must match a constant exactly and unknown
	 * ones are skipped, so a list of only unknown names yields an empty set that logs nothing.
	 */
	static Set<LogCategory> fromNames(String ... categories) {
		if (categories == null || categories.length == 0) {
			return ALL_CATEGORIES;
		}
		
		final EnumSet<LogCategory> result = EnumSet.noneOf(LogCategory.class);
		for (String category : categories) {
			try {
				result.add(LogCategory.valueOf(category));
			} catch (IllegalArgumentException ignore) {}
		}
		
		return result;
	}
	
}
