package valvirel.core.events.armr;

import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRule;
import renlera.impl.utils.StringUtils;
import renlera.java.ArmrPrimitives;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.ArmrSecurityFeature;
import valvirel.core.events.cef.CefEvent;
import valvirel.core.events.cef.CefEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.events.engine.SystemEventService;

/**
 * Converts an ArmrRuleEvent into a CefEvent and hands it to the transport. User-supplied extension
 * keys are sanitized, and reserved or duplicate keys are rejected.
 */
public class DefaultArmrRuleEventService extends ArmrRuleEventService {

    /** The systemEventService to log system events to. */
	private final SystemEventService systemEventService;

	/** The set of reserved CEF extensions. */
	private final Set<String> reservedExtensions;

	/** The CEF transport service. */
	private final CefEventService transport;

	/**
	 * Maps user provided CEF extension keys to their sanitized, CEF conforming versions.
	 *
	 * Keys that already conform map to themselves. A ConcurrentHashMap is used as the map is
	 * shared between threads.
	 */
	private final Map<String, String> sanitizedKeys = new ConcurrentHashMap<String, String>();

	/**
	 * Keys that clients have attempted to use but are reserved.
	 *
	 * Clients are informed the first time a reserved key is encountered. This map is shared
	 * between threads as well and is therefore a ConcurrentHashMap.
	 */
	private final Map<String, String> seenReservedKeys = new ConcurrentHashMap<String, String>();


	/**
	 * Instantiates a new default armr rule event service.
	 *
	 * @param reservedExtensions the reserved key of the CEF extensions
	 * @param transport the API to push the CEF event to a data collector
	 * @param systemEventService CEF service for system events
	 */
	public DefaultArmrRuleEventService(
			final Set<String> reservedExtensions,
			final CefEventService transport,
			final SystemEventService systemEventService) {

		this.systemEventService = systemEventService;
		this.reservedExtensions = reservedExtensions;
		this.transport = transport;
	}

	/**
	 * Adds the system extensions.
	 *
	 * @param event the armr rule event
	 * @param cefEvent the cef event
	 */
	private static void addSystemExtensions(final ArmrRuleEvent event, final CefEvent cefEvent) {
		for (Map.Entry<String, String> systemExtension : event.getSystemExtensions().entrySet()) {
			cefEvent.addExtension(systemExtension.getKey(), systemExtension.getValue());
		}
	}

	/**
	 * Adds the taint extensions to the cef event.
	 *
	 * A taint extension whose key matches a system extension with the same value is skipped;
	 * with a different value it is added under a mangled key.
	 *
	 * @param event the armr rule event
	 * @param cefEvent the cef event
	 */
	private static void addTaintExtensions(final ArmrRuleEvent event, final CefEvent cefEvent) {
		for (Map.Entry<String, String> taintExtension : event.getTaintExtensions().entrySet()) {
			String taintExtensionKey = taintExtension.getKey();
			String taintExtensionValue = taintExtension.getValue();

			// Only system extensions are checked for a clash. A taint key equal to 'appVersion',
			// 'ruleType' or 'securityFeature' is passed to addExtension unchanged.
			String systemExtensionValue = event.getSystemExtensions().get(taintExtensionKey);
			if (systemExtensionValue == null) {
				cefEvent.addExtension(taintExtensionKey, taintExtensionValue);
				continue;
			}

			// An identical key and value would only repeat the system extension, so it is skipped.
			if (systemExtensionValue.equals(taintExtensionValue)) {
				continue;
			}

			cefEvent.addExtension(mangleTaintExtensionKey(taintExtensionKey), taintExtensionValue);
		}
	}

	/**
	 * Adds the user extensions to the cef event.
	 *
	 * @param event the armr rule event
	 * @param cefEvent the cef event
	 */
	private void addUserExtensions(final ArmrRuleEvent event, final CefEvent cefEvent) {
		for (ArmrRuleEvent.UserExtension userExtension : event.getUserExtensions()) {
			addUserExtension(cefEvent, userExtension.getName(), userExtension.getValue());
		}
	}

	/**
	 * Adds rule metadata to cef event if the metadata item is configured as loggable.
	 *
	 * @param metadata the armr metadata object
	 * @param cefEvent the cef event
	 */
	private void addRuleMetadata(final ArmrMetadata metadata, final CefEvent cefEvent) {

	    final ArmrObjectIterator metadataIterator = metadata.getObjectIterator();

	    // Only entries marked loggable are added. They go through the same sanitizing,
	    // reserved-key and duplicate rules as user extensions.
	    while (ArmrPrimitives.toJavaBoolean(metadataIterator.hasNext())) {
	        final ArmrNamedValue metadataEntry = (ArmrNamedValue) metadataIterator.next();
	        if (ArmrPrimitives.toJavaBoolean(metadata.isLoggable(metadataEntry.getName()))) {
                addUserExtension(cefEvent, metadataEntry.getName().toString(), metadataEntry.getArmrObject().toString());
	        }
	    }
	}

	/**
	 * Adds the user extension to the cef event if possible.
	 *
	 * This function adds the user extension to the cef event if an extension by the same name
	 * has not been added. If an extension by the same name already exists the value provided
	 * here is not added to the event.
	 *
	 * @param event the cef event
	 * @param key the key of the cef extension
	 * @param value the value of the cef extension
	 */
	private void addUserExtension(final CefEvent event, final String key, final String value) {
		// Sanitizing happens before the reserved and duplicate checks, so those checks see the
		// sanitized key. For example, "http-cookies" becomes "httpCookies" and is rejected if
		// "httpCookies" is reserved.
		String saneKey = getSanitizedUserKey(event.getCefEventType(), key);

		// A key made only of hyphens, such as "--", sanitizes to "". It is dropped and reported
		// together with its value.
		if (StringUtils.isBlank(saneKey)) {
			systemEventService.processEngineEvent(event.getCefEventType(), CefSeverity.LOW,
					"CEF extension with value '" + value + "' ommitted due to key being empty.");
			return;
		}

		if (this.reservedExtensions.contains(saneKey)) {
			logReservedKeySetByUser(event, saneKey);
			return;
		}

		if (event.getExtensions().containsKey(saneKey)) {
			logDuplicateKeySetByUser(event, saneKey);
			return;
		}

		// Runs of two or more whitespace characters collapse to one space, so "a \n b" becomes "a
		// b". A single tab or newline is kept as is.
		event.addExtension(saneKey, value.replaceAll("\\s{2,}", " "));
	}

	/**
	 * Given a user provided CEF extension key get a CEF conforming, sanitized key for it and log
	 * when sanitization has occurred for the first time.
	 *
	 * @param eventType the event type
	 * @param originalKey the potentially unsanitized extension key
	 * @return a sanitized key
	 */
	private String getSanitizedUserKey(final CefEventType eventType, final String originalKey) {
		// Repeated requests for the same key are served from the cache.
		String maybeSanitizedKey = this.sanitizedKeys.get(originalKey);
		if (null != maybeSanitizedKey) {
			return maybeSanitizedKey;
		}

		String sanitizedKey = sanitizeUserExtensionKey(originalKey);

		// Logging is only done the first time a key is sanitized.
		if (null == this.sanitizedKeys.put(originalKey, sanitizedKey) && !sanitizedKey.equals(originalKey)) {
			systemEventService.processEngineEvent(
					eventType,
					CefSeverity.LOW,
					"CEF extension key '"
					+ originalKey
					+ "' does not conform to the CEF specification and was replaced by '"
					+ sanitizedKey
					+ "'");
		}

		return sanitizedKey;
	}

    /**
     * Logs the first use of a reserved key by the user.
     *
     * @param cefEvent the cef event
     */
    private void logReservedKeySetByUser(final CefEvent cefEvent, final String key) {
        if (!this.seenReservedKeys.containsKey(key)) {
            // containsKey avoids a write for keys that were already seen. The null result of put
            // ensures only one thread logs per key. The "[x]" value is just a marker.
            if (null == this.seenReservedKeys.put(key, "[x]")) {
                systemEventService.processEngineEvent(cefEvent.getCefEventType(), CefSeverity.LOW,
                        "CEF extension key '" + key + "' is reserved and cannot be used");
            }
        }
    }

	/**
	 * Logs duplicate key set by user.
	 *
	 * @param key the key
	 */
	private void logDuplicateKeySetByUser(final CefEvent cefEvent, final String key) {
		systemEventService.processEngineEvent(
				cefEvent.getCefEventType(), CefSeverity.LOW, "CEF extension key '" + key + "' is already specified");
	}

	/**
	 * Removes hyphens from the key and converts the character following each hyphen to
	 * upper case.
	 *
	 * @param originalKey the untransformed key to sanitize
	 * @return CEF conformant key that is the closest match to the original key
	 */
	private static String sanitizeUserExtensionKey(final String originalKey) {
		// Each hyphen is dropped and the next character is upper-cased. For example, "my-key"
		// becomes "myKey", "a--b" becomes "aB", "-x" becomes "X", and "a-" becomes "a". All other
		// characters pass through unchanged.
		StringBuilder result = new StringBuilder(originalKey.length());
		boolean forceUppercase = false;
		for (int i = 0; i < originalKey.length(); ++i) {
			char c = originalKey.charAt(i);

			if ('-' == c) {
				forceUppercase = true;
			} else if (forceUppercase) {
				forceUppercase = false;
				result.append(Character.toUpperCase(c));
			} else {
				result.append(c);
			}
		}

		return result.toString();
	}

	/**
	 * The system extension key and the taint extension key must not clash. Thus,
	 * a clashing taint key is prefixed with the word 'taintData' so that the
	 * original taint data is preserved under a distinct key.
	 */
	private static String mangleTaintExtensionKey(final String taintExtensionKey) {
		// For example, "msg" becomes "taintDataMsg". An empty key throws
		// StringIndexOutOfBoundsException from charAt(0).
		return new StringBuilder("taintData")
				.append(Character.toUpperCase(taintExtensionKey.charAt(0)))
				.append(taintExtensionKey, 1, taintExtensionKey.length())
				.toString();
	}

	/**
	 * Adds the security feature extension when one is identified for the rule.
	 *
	 * @param event The CEF event to which the extension is added.
	 * @param armrRule The ArmrRule from which the security feature is identified.
	 */
	private static void addSecurityFeatureExtension(CefEvent event, final ArmrRule armrRule) {
		ArmrSecurityFeature armrSecurityFeature = ArmrSecurityFeature.fromArmrRule(armrRule);
		// A null result means the rule maps to no security feature, so no extension is written.
		if (armrSecurityFeature != null) {
			event.addExtension("securityFeature", armrSecurityFeature.getCefSecurityFeatureLabel());
		}
	}

    /**
     * Order matters here. addUserExtension drops keys already on the event, so fixed, system and
     * taint extensions win over user extensions, and user extensions win over loggable metadata
     * with the same key.
     */
    @Override
    public void processEvent(ArmrRuleEvent event, boolean isHighFrequency) {
        ArmrRule rule = event.getArmrRule();
        ArmrApp armrApp = rule.getApp();
        // The CEF header uses the app name, the app's required version, and the rule name as its
        // name field.
        CefEvent cefEvent = new CefEvent(
                armrApp.getAppName().toString(),
                armrApp.getRequiredVersion().asConstant().toString(),
                rule.getRuleName().toString(),
                event.getEventType(),
                event.getSeverity());
        cefEvent.addExtension("appVersion", armrApp.getAppVersion().toString());
        cefEvent.addExtension("ruleType", rule.getRuleType().toString());
        addSecurityFeatureExtension(cefEvent, rule);
        addSystemExtensions(event, cefEvent);
        addTaintExtensions(event, cefEvent);
        addUserExtensions(event, cefEvent);
        addRuleMetadata(rule.getMetadata(), cefEvent);

        transport.processEvent(cefEvent, isHighFrequency);
    }

}
