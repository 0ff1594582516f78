package renlera.api.http;

/**
 * The feature declaration of an http rule.
 */
public enum ArmrHttpFeaturePattern {
    INPUT_VALIDATION("validate"), XSS("xss"), CSRF("csrf"), OPEN_REDIRECT("redirect"), SESSION("session"),
    HEADER("header"), HEADER_INJECTION("header-injection");

    private final String keyword;

    ArmrHttpFeaturePattern(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    static String[] keywords() {
        String[] keywords = new String[values().length];
        for (ArmrHttpFeaturePattern feature : values()) {
            keywords[feature.ordinal()] = feature.keyword;
        }
        return keywords;
    }
}
