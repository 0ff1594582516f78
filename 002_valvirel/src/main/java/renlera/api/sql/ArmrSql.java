package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

/**
 * sql("name"): [vendor(...)] [input(...)] injection(...) action endsql
 */
public final class ArmrSql extends ArmrDataInputsRule {
    private static final String[] VENDORS = {"any", "db2", "mariadb", "mssql", "mysql", "oracle", "sybase", "postgres"};

    private final ArmrVendor vendor;
    private final ArmrSqlInjectionType sqlInjectionType;

    public ArmrSql(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.SQL, ruleName, body, false, ArmrPrimitives.newArmrList(ArmrPrimitives.newArmrConstant("http")));
        ArmrDeclaration vendorDeclaration = body.one("vendor");
        if (vendorDeclaration == null) {
            this.vendor = new ArmrVendor(ArmrGeneralConstants.ANY_KEY, ArmrList.EMPTY);
        } else {
            vendorDeclaration.allowNames("options");
            ArmrList names = vendorDeclaration.keywords(1, VENDORS);
            if (names.size() > 1) {
                throw vendorDeclaration.error("vendor(...) takes one database type");
            }
            this.vendor = new ArmrVendor((ArmrConstant) names.get(0), vendorDeclaration.namedList("options"));
        }
        ArmrDeclaration injection = body.one("injection");
        if (injection == null) {
            throw body.error("sql rule needs injection(...)");
        }
        injection.allowNames("permit");
        ArmrList types = injection.keywords(1, "successful-attempt", "failed-attempt");
        ArmrObject permit = injection.getNamedValues().get("permit");
        if (permit != null && !"query-provided".equals(permit.toString())) {
            throw injection.error("invalid permit value '" + permit + "', expected query-provided");
        }
        this.sqlInjectionType = new ArmrSqlInjectionType(
                ArmrPrimitives.toJavaBoolean(types.contains(ArmrPrimitives.newArmrConstant("failed-attempt"))),
                ArmrPrimitives.toJavaBoolean(types.contains(ArmrPrimitives.newArmrConstant("successful-attempt"))),
                permit != null);
    }

    public ArmrVendor getVendor() {
        return vendor;
    }

    public ArmrSqlInjectionType getSqlInjectionType() {
        return sqlInjectionType;
    }
}
