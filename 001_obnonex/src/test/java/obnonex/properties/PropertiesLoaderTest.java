package obnonex.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.safezone.Logger;

class PropertiesLoaderTest {

    @AfterEach
    void clearSystemProperties() {
        System.clearProperty("com.obnonex.ObnonexProperties");
        System.clearProperty("com.obnonex.agent.name");
    }

    @Test
    void systemPropertiesOverrideTheFileAndFilePathsResolveAgainstItsFolder(@TempDir Path dir) throws Exception {
        final Path file = Files.writeString(dir.resolve("obnonex.properties"),
                "com.obnonex.agent.name=from-file\ncom.obnonex.rules.local=rules/app.armr\ncom.obnonex.log.level = info  \n");
        System.setProperty("com.obnonex.ObnonexProperties", file.toString());
        System.setProperty("com.obnonex.agent.name", "from-command");

        final Map<String, String> properties = PropertiesLoader.loadInitialProperties(new File("obnonex.jar"));

        assertEquals("from-command", properties.get("com.obnonex.agent.name"));
        assertEquals(new File(file.toFile().getCanonicalFile().getParentFile(), "rules/app.armr").getPath(), properties.get("com.obnonex.rules.local"));
        assertEquals("info", properties.get("com.obnonex.log.level"));
        assertEquals(file.toFile().getCanonicalPath(), properties.get("com.obnonex.ObnonexProperties"));
    }

    @Test
    void encryptedValuesAreDecryptedOnReadAndMaskedForLogs() {
        final Encryption encryption = new Encryption(Logger.NOOP);
        final String wrapped = "ENC(" + encryption.encrypt("s3cret") + ")";
        final Map<String, String> raw = new HashMap<>();
        raw.put("com.obnonex.ElasticsearchPassword", wrapped);

        final ObnonexProperties properties = new ObnonexPropertiesImpl(raw, encryption);

        assertEquals("s3cret", properties.getObnonexProperty("ElasticsearchPassword"));
        assertEquals(wrapped, properties.getRawObnonexProperty("ElasticsearchPassword"));
        assertEquals("ENC(********)", Encryption.maskEncryptedText(wrapped));
        assertEquals("plain", Encryption.maskEncryptedText("plain"));
    }
}
