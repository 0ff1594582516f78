package renlera.api.sql;

import renlera.api.ArmrBoolean;

/**
 * injection(successful-attempt | failed-attempt [, permit: query-provided])
 */
public final class ArmrSqlInjectionType {
    private final boolean failedAttempt;
    private final boolean successfulAttempt;
    private final boolean permitQueryProvided;

    public ArmrSqlInjectionType(boolean failedAttempt, boolean successfulAttempt, boolean permitQueryProvided) {
        this.failedAttempt = failedAttempt;
        this.successfulAttempt = successfulAttempt;
        this.permitQueryProvided = permitQueryProvided;
    }

    public ArmrBoolean onFailedAttempt() {
        return ArmrBoolean.valueOf(failedAttempt);
    }

    public ArmrBoolean onSuccessfulAttempt() {
        return ArmrBoolean.valueOf(successfulAttempt);
    }

    public ArmrBoolean shouldPermitQueryProvided() {
        return ArmrBoolean.valueOf(permitQueryProvided);
    }
}
