package obnonex.localfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obnonex.controller.NodeCredentials;
import obnonex.properties.Encryption;
import obnonex.safezone.Logger;

class LocalPropertyFilesEditorTest {

    @Test
    void credentialsAreSavedWithAnEncryptedPasswordAndLoadedBack(@TempDir Path dir) throws Exception {
        File instanceFile = dir.resolve("instance.obnonex.properties").toFile();
        Encryption encryption = new Encryption(Logger.NOOP);
        assertNull(LocalPropertyFilesEditor.loadNodeCredentials(Logger.NOOP, encryption, instanceFile).getId());

        LocalPropertyFilesEditor.saveNodeCredentials(Logger.NOOP, encryption, instanceFile,
                                                     new NodeCredentials("1001", "s3cret"));

        String saved = Files.readString(instanceFile.toPath());
        assertTrue(saved.contains("com.obnonex.NodeId=1001") && saved.contains("com.obnonex.NodePassword=ENC("), saved);
        assertFalse(saved.contains("s3cret"), saved);
        NodeCredentials loaded = LocalPropertyFilesEditor.loadNodeCredentials(Logger.NOOP, encryption, instanceFile);
        assertEquals("1001", loaded.getId());
        assertEquals("s3cret", loaded.getPassword());
    }
}
