package renlera.api.http;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleType;
import renlera.java.ArmrPrimitives;
import renlera.java.parser.ArmrDeclaration;
import renlera.java.parser.ArmrRuleBody;

import java.util.Arrays;

/*
 * http("name"): request([paths: ...]) | response([paths: ...])
 *   one feature: validate(...), xss(html, ...), csrf(method, ...), redirect(...), session(...), header(name:, value:),
 *   header-injection(...); action endhttp
 */
public final class ArmrHttp extends ArmrActionableRule {
    private final ArmrObject target;
    private final ArmrList paths;
    private final ArmrHttpFeaturePattern securityFeature;
    private final ArmrHttpConfiguration featureConfiguration;
    private final ArmrHttpInjectionType injectionType;

    public ArmrHttp(ArmrApp app, ArmrString ruleName, ArmrRuleBody body) {
        super(app, ArmrRuleType.HTTP, ruleName, body, false);
        ArmrDeclaration endpoint = body.oneOf(false, "request", "response");
        endpoint.allowNames("paths");
        endpoint.noValues();
        this.target = ArmrPrimitives.newArmrConstant(endpoint.getName());
        this.paths = endpoint.namedList("paths");
        for (int i = 0; i < paths.size(); i++) {
            if (!(paths.get(i) instanceof ArmrString) || !paths.get(i).toString().startsWith("/")) {
                throw endpoint.error("paths must be quoted absolute paths, found " + paths.get(i));
            }
        }
        ArmrDeclaration feature = body.oneOf(false, ArmrHttpFeaturePattern.keywords());
        this.securityFeature = ArmrHttpFeaturePattern.values()[indexOf(feature.getName())];
        ArmrObject method = feature.getValues().size() > 0 ? feature.getValues().get(0) : null;
        this.featureConfiguration = new ArmrHttpConfiguration(method, feature.getNamedValues());
        if (securityFeature == ArmrHttpFeaturePattern.XSS) {
            feature.keywords(1, "html");
            this.injectionType = ArmrHttpInjectionType.HTML;
        } else if (securityFeature == ArmrHttpFeaturePattern.HEADER_INJECTION) {
            this.injectionType = ArmrHttpInjectionType.HEADER;
        } else {
            if (securityFeature == ArmrHttpFeaturePattern.CSRF) {
                feature.keywords(1, "synchronizer-tokens", "same-origin");
            } else if (securityFeature == ArmrHttpFeaturePattern.HEADER) {
                feature.allowNames("name", "value");
                if (!(feature.getNamedValues().get("name") instanceof ArmrString) || !(feature.getNamedValues().get("value") instanceof ArmrString)) {
                    throw feature.error("header(...) needs name: \"...\" and value: \"...\"");
                }
            }
            this.injectionType = null;
        }
    }

    private static int indexOf(String keyword) {
        return Arrays.asList(ArmrHttpFeaturePattern.keywords()).indexOf(keyword);
    }

    // request or response
    public ArmrObject getTarget() {
        return target;
    }

    // the HTTP endpoints of the rule; empty means every endpoint
    public ArmrList getPaths() {
        return paths;
    }

    public ArmrHttpFeaturePattern getSecurityFeature() {
        return securityFeature;
    }

    public ArmrHttpConfiguration getFeatureConfiguration() {
        return featureConfiguration;
    }

    public ArmrHttpConfiguration getCsrfConfiguration() {
        return securityFeature == ArmrHttpFeaturePattern.CSRF ? featureConfiguration : null;
    }

    public ArmrHttpInjectionType getInjectionType() {
        return injectionType;
    }
}
