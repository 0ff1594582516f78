/*
 * Turns the taint data found on a value into CEF extension fields for a rule event, keeping only
 * the taint sources a rule cares about.
 */
package valvirel.core.armr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

public final class ArmrTaintedRuleStorage {

	/**
	 * Groups values by extension name in a LinkedHashSet, so duplicates collapse and the
	 * first-seen order is kept; null values are dropped.
	 */
	private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> extensions, String extension, String value) {
		if (value == null) {
			return;
		}

		LinkedHashSet<String> values = extensions.get(extension);
		if (values == null) {
			values = new LinkedHashSet<String>(1);
			extensions.put(extension, values);
		}
		values.add(value);
	}

	/**
	 * Creates a container for CEF log extensions
	 */
	public static ArmrRuleEventExtensionContainer buildRuleExtensionsFrom(TaintData[] taintData, Set<TaintSource> taintSources) {
		// Null or empty input gets the shared EMPTY container, so no map is built.
		if (taintData == null || taintData.length == 0)
			return ArmrRuleEventExtensionContainer.EMPTY;

		HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<String, LinkedHashSet<String>>();
		for (TaintData nextData : taintData) {
			if (nextData == null) {
				continue;
			}
			// Taint from a source the rule does not watch is ignored, so its description
			// extensions are skipped too.
			if (!taintSources.contains(nextData.source)) {
				continue;
			}

			// Collects source names; for example, two entries from sources X and Y give
			// "taintSource" the values X,Y, while a second X adds nothing.
			addExtensionToMap(cefExtensions, "taintSource", nextData.source.name());

			TaintDescription taintDescription = nextData.taintDescription;
			for (String extensionName : taintDescription.getExtensions().keySet()) {
				addExtensionToMap(cefExtensions, extensionName, (String) taintDescription.getExtensions().get(extensionName));
			}
		}

		// The map is built once and captured, so each call to addExtensions writes the same fields
		// to the event it is given.
		return new ArmrRuleEventExtensionContainer() {

			@Override
			public void addExtensions(ArmrRuleEvent event) {
				for (Map.Entry<String, LinkedHashSet<String>> entry : cefExtensions.entrySet()) {
					// Values are copied before encoding so the captured sets stay raw and repeated
					// calls never encode twice.
					ArrayList<String> extensionValues = new ArrayList<String>(entry.getValue());
					for (int i = 0; i < extensionValues.size(); i++) {
						extensionValues.set(i, CefLogUtils.encodeSpecialCharacters(extensionValues.get(i)));
					}
					event.addTaintExtension(entry.getKey(), StringUtils.join(extensionValues, ","));
				}
			}
		};
	}
}
