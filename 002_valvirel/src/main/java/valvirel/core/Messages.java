/*
 * Holds the fixed and parameterised text the agent logs, reports or throws: constant strings for
 * fixed messages and static methods that join their arguments into one sentence. Nested classes
 * group messages by protection area, and RulesValidation gathers the errors raised while checking
 * rule definitions. No state is kept; each method only builds and returns a new string, so callers
 * may use them from any thread in any order. Most arguments go through string concatenation, so a
 * null shows up as the text null, but methods that call name() or replace on an argument throw
 * NullPointerException instead.
 */
package valvirel.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.api.http.ArmrHttpInjectionType;

import valvirel.core.armr.ArmrRuleSupportStrategy;
import valvirel.core.armr.socket.SocketRuleType;
import valvirel.core.sql.DatabaseVendor;

/**
 * Final with a private constructor, so it cannot be instantiated or subclassed and serves only as
 * a holder of static members.
 */
public final class Messages {

    private Messages() {}

    public static final String OBNONEX_AGENT_NAME = "Obnonex Agent";

    /**
     * Private suffix shared by the startup failure messages; because every operand is a constant,
     * the joined strings are compile-time constants and are folded when compiled.
     */
    private static final String PLEASE_CONTACT = "Please contact the Obnonex Support team for assistance.";

    public static final String JAVA_AGENT_ARMR_SUPPORT = "Java Agent ARMR Support";
    /**
     * Each of the messages below that embeds PLEASE_CONTACT or the agent name picks up any change
     * to those constants automatically.
     */
    public static final String JVM_DEFECT = "This Java VM is affected by a significant defect. " + PLEASE_CONTACT;
    public static final String RULES_AUTORELOAD_NOT_SUPPORTED = "Property \"com.obnonex.rules.autoreload=true\" is not supported in this configuration.";
    public static final String SYSTEM_COMPILER_NOT_FOUND = "System compiler not found. Using agent compiler.";
    public static final String COMPILER_RECOMENDATION = "Using system compiler. Agent compiler is recommended.";
    /**
     * Starts with the agent name constant, whereas INVALID_CONFIGURATION wraps it in "The ...
     * failed to initialize".
     */
    public static final String MODULE_SUPPORT_FAILURE = OBNONEX_AGENT_NAME + " failed to verify the current JVM configuration. " + PLEASE_CONTACT;
    public static final String INVALID_CONFIGURATION = "The " + OBNONEX_AGENT_NAME + " failed to initialize the current JVM configuration. " + PLEASE_CONTACT;
    public static final String STRING_COMPRESSION_ENABLED = "This Java VM has String compression enabled. " + PLEASE_CONTACT;
    public static final String TAINTING_SELF_TEST_FAILURE = OBNONEX_AGENT_NAME + " failed to verify the current JVM configuration. " + PLEASE_CONTACT;
    public static final String ARMR_ENGINE_LABEL = "Engine";
    public static final String RULE_IS_NOT_APPLICABLE_TO_OS = "rule is not applicable to the currently running operating system";
    public static final String INVALID_RULE_ACTION_STACKTRACE = "rule action stacktrace attribute is invalid";
    public static final String RULE_ACTION_STACKTRACE_NOT_ALLOWED = "rule action stacktrace attribute is not allowed";
    public static final String OBJECT_HEADER_ACCESS_FAILED = "header auto-detection FAILED";
    public static final String OBJECT_HEADER_ACCESS_ZERO_DISABLED = "zero header error; fast header access will be DISABLED";
    public static final String OBJECT_HEADER_ACCESS_NON_ZERO_DISABLED = "non-zero header error; fast header access will be DISABLED";
    public static final String OBJECT_HEADER_ACCESS_DISABLED = "header error; fast header access will be DISABLED";
    public static final String NO_TAINT_SOURCE = "at least one taint source must be specified";
    public static final String RAPID_PATCH_NOT_APPLIED = "Rapid Patches can not be re-applied.";

    /**
     * Wraps the version in double quotes and ends with the support sentence, e.g. an input of 1.6
     * gives Unsupported Java version "1.6". followed by that sentence.
     */
    public static String unsupportedJavaVersion(String javaVersion) {
        return "Unsupported Java version \"" + javaVersion + "\". " +
                PLEASE_CONTACT;
    }




    /**
     * The version object is rendered through its toString by the concatenation, so its wording
     * depends on that type.
     */
    public static String unsupportedArmrVersion(ArmrVersion armrVersion) {
        return "agent does not support rules with " + armrVersion + " ARMR version";
    }





















    /**
     * Like the version message, the rule type appears through its toString.
     */
    public static String unsupportedRuleType(ArmrRuleType type) {
        return "rule type " + type + " is unsupported";
    }



















    /**
     * The strategy is rendered through its toString, so the sentence reads "rule is not supported
     * on the " plus that text.
     */
    public static String ruleNotSupportedOnRuleSupportStrategy(ArmrRuleSupportStrategy ruleSupportPolicy) {
        return "rule is not supported on the " + ruleSupportPolicy;
    }
    
    /**
     * The property name is written inline as a literal, so the message and the property actually
     * read elsewhere must be kept in step by hand.
     */
    public static String invalidModule(String value) {
        return "Invalid module \"" + value + "\" for property \"" + "com.obnonex.DisableModules" + "\".";
    }


    /**
     * Also states that ARMR compilation is disabled, so a caller should only use it once that has
     * actually happened.
     */
    public static String unsupportedByArmr(String javaRuntimeName, String javaVersion) {
        return javaRuntimeName + " version " + javaVersion + " is unsupported by ARMR Engine. ARMR compilation is DISABLED.";
    }








    /**
     * Prefixes the given detail text, which is appended unchanged.
     */
    public static String loggingPropertiesAreInvalid(String message) {
        return "Security events logging properties are invalid: " + message;
    }



    /**
     * Quotes the offending flag value, e.g. an input of abc gives Unknown field "abc".
     */
    public static String allocUtf16StringsIsNotSupported(String flagValue) {
        return "ALLOC_UTF16_STRINGS is not supported. Unknown field \"" + flagValue + "\".";
    }

    
    /**
     * Unlike rulesFileFromDirInvalid, this variant adds that no security rules were loaded,
     * matching a single local rules file rather than one file out of a directory.
     */
    public static String localRulesFileInvalid(String filePath) {
        return "Obnonex Agent rules file \"" + filePath + "\" defined in property \"" + "com.obnonex.rules.local" +
                "\" does not exist or is inaccessible. No security rules were loaded.";
    }















    
    /**
     * Names the directory property and omits the "no rules loaded" clause, since other files from
     * the directory may still load.
     */
    public static String rulesFileFromDirInvalid(String filePath) {
        return "Obnonex Agent rules file \"" + filePath + "\" defined in property \"" + "com.obnonex.rules.dir" +
                "\" does not exist or is inaccessible.";
    }


    /**
     * Prints the pair as flag=value, e.g. flag debug and value yes give "Unrecognized Obnonex
     * Agent flag: debug=yes".
     */
    public static String unrecognizedObnonexFlag(String flag, String value) {
        return "Unrecognized Obnonex Agent flag: " + flag + "=" + value;
    }









    
    /**
     * Same flag=value layout as the unrecognized-flag message, with only the leading word changed.
     */
    public static String deprecatedObnonexFlag(String flag, String value) {
        return "Deprecated Obnonex Agent flag: " + flag + "=" + value;
    }








    
    /**
     * Only the flag name is shown, not its value with the quote character.
     */
    public static String doubleQuotedFlag(String flag) {
        return "Flag: " + flag + " value is most likely invalid as it contains unexpected double quote character.";
    }

    
    /**
     * Single quotes surround the class name; this and the extraction message differ only in the
     * verb.
     */
    public static final String rapidPatchCompressionError(String className) {
        return "Failed to decompress Rapid Patch class '" + className + "'";
    }

    public static final String rapidPatchExtractionFailure(String className) {
        return "Failed to extract Rapid Patch class '" + className + "'";
    }

    /**
     * Fixed texts for blocked access and failed same-origin checks.
     */
    public static final class Protect {
        public static final String ACCESS_DENIED = "Access denied to the resource";
        public static final String CSRF_SAME_ORIGIN_MISMATCH = "Source origin does not match target origin";
        public static final String CSRF_SAME_ORIGIN_MISSING_SOURCE = "Missing source origin";
    }

    public static final class Dns {
        /**
         * The host name is appended as given, with no quoting.
         */
        public static String lookupOf(String hostName) {
            return "DNS lookup of " + hostName;
        }
    }

    public static final class Deserial {
        public static final String CWE_400 = "CWE-400: Uncontrolled CPU consumption via API abuse";
    }

    public static final class Filesystem {
        /**
         * Uses the enum constant's declared name(), not toString, so the output does not change if
         * toString is overridden; a null operation throws NullPointerException.
         */
        public static String operation(ArmrFileSystemOperation operation) {
            return operation.name() + " operation";
        }
    }

    /**
     * Default labels and CSRF log texts used by HTTP protections, plus builders for redirect,
     * action-type and URI messages.
     */
    public static final class Http {
        public static final String DEFAULT_INPUT_VALIDATION_MESSAGE = "HTTP input validation";
        public static final String DEFAULT_CSRF_SAME_ORIGIN_MESSAGE = "CSRF Same Origin";
        public static final String DEFAULT_HEADER_INJECTION_MESSAGE = "HTTP response header injection";
        public static final String LOG_MESSAGE_MISSING_SESSION_TOKEN = "Session CSRF token is missing";
        public static final String LOG_MESSAGE_MISSING_REQUEST_TOKEN = "Request CSRF token is missing";
        public static final String LOG_MESSAGE_TOKEN_MISMATCH = "CSRF tokens failed to match";
        public static final String HTTP_ERROR_MESSAGE = "CSRF token validation failed";

        public static String openRedirectTo(String location) {
            return "redirect to " + location;
        }

        public static String unsupportedActionType(ArmrActionType type) {
            return "Unsupported action type: " + type;
        }

        public static String invalidUri(String uri) {
            return "invalid path in the HTTP input validation rule: " + uri;
        }
    }

    /**
     * Defaults for the two outcomes of payload classification: classified as malicious, or not
     * classifiable at all.
     */
    public static class Sanitization {
        public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";
        public static final String UNDETERMINED_MESSAGE = "A payload could not be classified";
    }

    public static class Socket {
        public static final String ONLY_SUPPORTS_IPV4_ADDRESSES = "Socket rules only supports IP4 addresses";
    }

    public static class Sqli {
        public static final String EXCEPTION_MESSAGE = "Attempted to execute a query with one or more bad parameters.";

        public static String getUnknownDatabaseVendorLogMessage(String dbProductName) {
            // Escapes every double quote with a backslash before appending, e.g. an input of My"DB
            // gives Unsupported database type My\"DB; a null name throws NullPointerException.
            return "Unsupported database type " + dbProductName.replace("\"", "\\\"");
        }

        public static String noSyntaxVerifier(DatabaseVendor vendor) {
            // Uses the vendor's declared enum name(); a null vendor throws NullPointerException.
            return "There is no syntax verifier for this database vendor: " + vendor.name();
        }
    }

    /**
     * Texts for XML entity checks; the limit parameters are Strings while the measured values are
     * longs, so limits appear exactly as configured.
     */
    public static class Xxe {

        public static final String DEFAULT_MESSAGE = "An XML payload has been detected that requires attention";

        public static String xmlIsUsingExternalSource(String reference) {
            return "The XML is using an external source: " + reference;
        }

        public static String xmlHasCircularReference(String reference) {
            return "The XML has a circular reference: '" + reference + "'";
        }

        /**
         * For reference a, refCount 12 and refLimit 10 this yields "The XML entity 'a' is
         * referenced: 12 time(s) in the XML DTD. The rule is configured with a reference limit of:
         * 10".
         */
        public static String referenceLimit(String reference, long refCount, String refLimit) {
            return "The XML entity '" + reference + "' is referenced: " + refCount + " time(s) in the XML DTD." +
                    " The rule is configured with a reference limit of: " + refLimit;
        }

        /**
         * Reports the measured length of the expanded entity next to the configured expansion
         * limit; the sentence break is placed before "The rule".
         */
        public static String referenceExpansionLimit(String reference, long expansionSize, String expansionLimit) {
            return "The XML entity '" + reference + "' expands to a string of length: " + expansionSize +
                    ". The rule is configured with an expansion limit of: " + expansionLimit;
        }

        /**
         * Counts references in the document body rather than per entity, so no entity name is
         * taken.
         */
        public static String bodyReferenceLimit(long refCount, String refLimit) {
            return "The XML body is using entity references " + refCount + " time(s)." +
                    " The rule is configured with a reference limit of: " + refLimit;
        }
    }

    /**
     * Errors raised while validating rule definitions; every duplicate-rule message starts with
     * the shared prefix so such messages can be told apart from other validation errors by their
     * opening text.
     */
    public static class RulesValidation {

        /**
         * Kept private; the public duplicate messages, constant and built, are formed by
         * prepending it.
         */
        private static final String RULE_DUPLICATE_MSG_PREFIX = "Rule duplicate, ";

        public static final String IPV6_NOT_SUPPORTED_IN_DNS = "IPv6 addresses are not supported yet in ARMR DNS rules";
        public static final String ARMR_DNS_ALLOW_RULE_DOES_NOT_SUPPORT_TAINT_SOURCES = "Invalid ARMR DNS rule configuration, input is not supported when action is ALLOW.";

        public static final String DUPLICATE_HTTP_SESSION = RULE_DUPLICATE_MSG_PREFIX + "only one http-session rule is allowed";
        public static final String HTTP_RULE_NOT_SUPPORTED = "http rule not supported yet";
        public static final String DUPLICATE_HTTP_CSRF = RULE_DUPLICATE_MSG_PREFIX + "attempt to add an HTTP CSRF source origin validation rule";
        public static final String DUPLICATE_HTTP_CSRF_STP = RULE_DUPLICATE_MSG_PREFIX + "only one http rule configuring CSRF STP is allowed";

        /**
         * Private stem shared by the three unsupported CSRF method, option and token-type
         * messages.
         */
        private static final String UNSUPPORTED_CSRF_MSG = "Unsupported ArmrHttp rule CSRF";

        public static final String INCOMPLETE_XXE_ALLOW_RULE = "Rule misconfiguration, rule should define at least one 'uri' which is allowed";

        public static final String DUPLICATE_OPEN_REDIRECT_RULE = RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule is allowed";

        public static final String DUPLICATE_MARSHAL_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add another Marshal rule with an action of protect/detect";
        public static final String DUPLICATE_MARSHAL_ALLOW_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempted to add another Marshal rule with an action of allow";
        public static final String MISCONFIGURED_MARSHAL_RULE = "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect";
        public static final String MISCONFIGURED_LIMITS_MARSHAL_RULE = "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow";

        public static final String DUPLICATE_SANITIZATION_RULE = RULE_DUPLICATE_MSG_PREFIX + "attempt to add second Sanitization rule";

        public static final String SOCKET_RULE_CONFIG_NOT_SUPPORTED = "socket rule configuration not supported";
        public static final String INVALID_IPV4_ADDRESS = "invalid IP4 address";
        public static final String INVALID_ARMR_ADDRESS = "ARMR Socket did not provide ArmrAddress with IP or the hostname.";

        public static final String DUPLICATE_SQLI_RULE = RULE_DUPLICATE_MSG_PREFIX + "duplicate failed-attempt or successful-attempt rule detected";
        public static final String PERMIT_PARAMETER_NOT_SUPPORTED = "permit paremeter is only supported in a \"successful-attempt\" injection case";

        public static String invalidDnsLookupHostname(String hostName) {
            return "invalid DNS lookup hostname: '" + hostName + "'";
        }

        /**
         * The path is quoted, e.g. an input of /tmp gives "Rule duplicate, only one '/tmp'
         * PathTraversal rule is allowed".
         */
        public static String duplicatePathTraversal(String path) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one '" + path + "' PathTraversal rule is allowed";
        }

        public static String unknownHttpInjectionType(ArmrHttpInjectionType injectionType ) {
            return "unknown injection type " + injectionType;
        }

        public static String httpCsrfInvalidHost(String host) {
            return "invalid host in the HTTP CSRF source origin validation rule: " + host;
        }

        public static String httpCsrfInvalidPath(String uri) {
            return "invalid path in the HTTP CSRF Same Origin validation rule: " + uri;
        }

        /**
         * The rule object is rendered through its toString after the shared CSRF stem.
         */
        public static String unsupportedCsrfMethod(ArmrObject m) {
            return UNSUPPORTED_CSRF_MSG + " method: " + m;
        }

        public static String unsupportedCsrfOption(ArmrNamedValue option) {
            return UNSUPPORTED_CSRF_MSG + " option: " + option;
        }

        public static String unsupportedCsrfOptionTokenType(String type) {
            return UNSUPPORTED_CSRF_MSG + " option token-type: " + type;
        }

        public static String duplicateParameter(String path) {
            return "parameter '" + path + "' is defined more than once";
        }

        public static String illegalUseOfWildcards(String parameter) {
            return "Illegal use of wildcards in parameter: " + parameter;
        }

        public static String invalidCharactersInCsrfTokenName(String tokenName) {
            return "The user-defined CSRF token name of " + tokenName + " is not URL safe. " +
                    "Please only use URL safe characters for the CSRF token name.";
        }

        /**
         * With name x, minLength 4 and maxLength 32 this yields "The user-defined CSRF token name
         * of x needs to be between 4 to 32 characters long."
         */
        public static String invalidCsrfTokenNameLength(String tokenName, int minLength, int maxLength) {
            return "The user-defined CSRF token name of " + tokenName + " needs to be between " +
                    minLength + " to " + maxLength + " characters long.";
        }

        public static String invalidUriPath(String uri) {
            return "invalid URI '" + uri + "' for whitelist config";
        }

        public static String duplicateHeaderRule(String name) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one HEADER rule is allowed for the header name: '" + name + "'";
        }

        /**
         * The tag is rendered through ArmrString's toString and wrapped in parentheses ahead of
         * the URI.
         */
        public static String duplicateInjectionRule(ArmrString tagName, String uri) {
            return RULE_DUPLICATE_MSG_PREFIX + "HTTP injection rule (" + tagName + ") with URI: " + uri;
        }

        /**
         * Names both the repeated parameter path and where it was first defined, so both rules can
         * be found.
         */
        public static String duplicateXssHtmlRule(String path, String other) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one XSS rule is allowed with the parameter: " + path +
                    ". The same path was already defined in " + other;
        }

        public static String duplicateOpenRedirectRule(String host) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule for host '" + host + "' is allowed";
        }

        public static String duplicateDeserialRule(String path) {
            return RULE_DUPLICATE_MSG_PREFIX + "only one Deserial rule is allowed with the parameter: " + path;
        }

        public static String fqdnIsNotSupported(String name) {
            return "FQDN is not supported in the socket " + name + " rule configuration.";
        }

        public static String cidrIsNotSupported(String name) {
            return "CIDR notation is not supported in the socket " + name + " rule configuration.";
        }

        public static String unsupportedSocketRuleType(SocketRuleType type) {
            return "unsupported socket rule type " + type;
        }

        public static String vendorNotSupported(ArmrConstant name) {
            return "vendor \"" + name + "\" is not supported for failed-attempt configuration";
        }
    }

    /**
     * Divides resetInterval by 1000 with integer division, treating it as milliseconds, so
     * maxEvents 100 and resetInterval 90500 give "Events count reached 100 threshold. Events
     * delivery will resume after 90 seconds."; values under 1000 show 0 seconds.
     */
    public static String eventThresholdReached(int maxEvents, long resetInterval) {
        return "Events count reached " + maxEvents + " threshold. Events delivery will resume after " +
                (resetInterval / 1000) + " seconds.";
    }


    /**
     * Embeds the configured prefix in front of /servlet and the application's servlet class, which
     * lies outside that namespace.
     */
    public static String servletApiMisconfiguration(String servletApiPrefix, String servletClassName) {
        return "Obnonex Agent Servlet API is now configured for '" + servletApiPrefix + "/servlet' namespace." +
                " Securing Application which utilizes '" + servletClassName + "' is not possible.";
    }

}
