package obnonex.connectivity.aws.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import obnonex.connectivity.aws.util.BinaryUtils;
import obnonex.safezone.Logger;

class AWS4SignerForAuthorizationHeaderTest {

    // known-good SigV4 vector: POST "somedata" to http://localhost:4566, kms, us-east-1, at 2024-05-17T13:01:30Z
    @Test
    void signsLikeAwsIncludingTheNonDefaultPortInTheHostHeader() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        String bodyHash = BinaryUtils.toHex(AWS4SignerBase.hash("somedata".getBytes("UTF-8")));

        String authorization = new AWS4SignerForAuthorizationHeader(Logger.NOOP, new URL("http://localhost:4566"),
                "POST", "kms", "us-east-1").computeSignature(headers, bodyHash, "access", "secret",
                new Date(1715950890000L));

        assertEquals("AWS4-HMAC-SHA256 Credential=access/20240517/us-east-1/kms/aws4_request, "
                     + "SignedHeaders=host;x-amz-date, "
                     + "Signature=d01abf110351d12d715fa037454491f580f6b92e70345f7c4d3af583bc6637e5", authorization);
        assertEquals("20240517T130130Z", headers.get("x-amz-date"));
        assertEquals("localhost:4566", headers.get("Host"));
    }
}
