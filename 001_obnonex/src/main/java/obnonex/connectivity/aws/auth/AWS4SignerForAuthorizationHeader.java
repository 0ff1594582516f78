package obnonex.connectivity.aws.auth;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import obnonex.connectivity.aws.util.BinaryUtils;
import obnonex.safezone.Logger;

/**
 * Signs a request for the Authorization header (AWS Signature Version 4).
 */
public class AWS4SignerForAuthorizationHeader extends AWS4SignerBase {

    public AWS4SignerForAuthorizationHeader(Logger logger, URL endpointUrl, String httpMethod, String serviceName,
                                            String regionName) {
        super(logger, endpointUrl, httpMethod, serviceName, regionName);
    }

    /**
     * Adds the x-amz-date and Host headers and returns the Authorization header value.
     */
    public String computeSignature(Map<String, String> headers, String bodyHash, String awsAccessKey,
                                   String awsSecretKey) {
        return computeSignature(headers, bodyHash, awsAccessKey, awsSecretKey, new Date());
    }

    String computeSignature(Map<String, String> headers, String bodyHash, String awsAccessKey, String awsSecretKey,
                            Date now) {
        String dateTimeStamp = dateTimeFormat.format(now);
        headers.put("x-amz-date", dateTimeStamp);

        // the Host value HttpURLConnection sends: the port only when it is not the default one
        int port = endpointUrl.getPort();
        headers.put("Host", endpointUrl.getHost()
                            + (port != -1 && port != endpointUrl.getDefaultPort() ? ":" + port : ""));

        String canonicalizedHeaderNames = getCanonicalizeHeaderNames(headers);
        String canonicalRequest = getCanonicalRequest(endpointUrl, httpMethod, getCanonicalizedQueryString(endpointUrl),
                                                      canonicalizedHeaderNames,
                                                      getCanonicalizedHeaderString(headers), bodyHash);
        logger.debug("AWS4 canonical request: " + canonicalRequest.replace('\n', '|'));

        String dateStamp = dateStampFormat.format(now);
        String scope = dateStamp + "/" + regionName + "/" + serviceName + "/" + TERMINATOR;
        String stringToSign = getStringToSign(SCHEME, ALGORITHM, dateTimeStamp, scope, canonicalRequest);

        byte[] kSecret = (SCHEME + awsSecretKey).getBytes(StandardCharsets.UTF_8);
        byte[] kSigning = sign(TERMINATOR, sign(serviceName, sign(regionName, sign(dateStamp, kSecret))));
        String signature = BinaryUtils.toHex(sign(stringToSign, kSigning));

        return SCHEME + "-" + ALGORITHM + " "
               + "Credential=" + awsAccessKey + "/" + scope + ", "
               + "SignedHeaders=" + canonicalizedHeaderNames + ", "
               + "Signature=" + signature;
    }
}
