package renlera.api.core;

public enum ArmrRuleType {
    DNS, FILESYSTEM, HTTP, LIBRARY, MARSHAL, PATCH, PROCESS, SANITIZATION, SOCKET, SQL, RAPIDPATCH;

    // the rule keyword, e.g. sql("...") ... endsql
    public String getKeyword() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return getKeyword();
    }
}
