/*
 * Holds the access key, secret key and region used to sign requests for the execute-api service; a
 * null or blank configured region falls back to the built-in default region.
 */
package obnonex.connectivity.aws;

import obnonex.utils.StringUtils;

public class AwsKeys {

    private static final String AWS_DEFAULT_REGION = "wtk-portal-1";

    static final String HTTP_HEADER_X_AMZ_CONTENT_SHA256 = "x-amz-content-sha256";

    // Service name used when signing requests for API Gateway
    final String serviceName = "execute-api";

    final String accessKey;
    final String secretKey;
    final String awsRegion;

    public AwsKeys(String accessKey, String secretKey, String configuredRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.awsRegion = StringUtils.isBlank(configuredRegion) ? AWS_DEFAULT_REGION : configuredRegion;
    }
}
