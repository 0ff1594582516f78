package renlera.api.core;

/**
 * Socket rule action attributes, e.g. allow(upgrade-tls).
 */
public enum ArmrActionAttribute {
    SECURE("secure"), UPGRADE_TLS("upgrade-tls");

    private final String keyword;

    ArmrActionAttribute(String keyword) {
        this.keyword = keyword;
    }

    public static ArmrActionAttribute fromKeyword(String keyword) {
        for (ArmrActionAttribute attribute : values()) {
            if (attribute.keyword.equals(keyword)) {
                return attribute;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
