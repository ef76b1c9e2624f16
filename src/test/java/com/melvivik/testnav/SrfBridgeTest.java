package com.melvivik.testnav;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The response-file (SRF) jobs of the page bridge, through JsBridgeDelegate and the core's SRF service, on folders
 * and on an SFTP server on loopback that the test starts with its own user and folder.
 */
class SrfBridgeTest {
    private static final String KEY = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(UTF_8));
    private static SshServer sftp;
    @TempDir
    static Path sftpRoot;
    private static Path sftpFolder;
    private static String sftpUrl;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        ((Logger) LoggerFactory.getLogger("org.apache.sshd")).setLevel(Level.INFO);
        sftpFolder = Files.createDirectory(sftpRoot.resolve("srf"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        sftp.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sftp.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("pw"));
        sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
        sftp.start();
        // The SFTP store checks the host key strictly against ~/.ssh/known_hosts.
        Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
        Files.createDirectories(knownHosts.getParent());
        Files.writeString(knownHosts, "[127.0.0.1]:" + sftp.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
        sftpUrl = "sftp://tester:pw@127.0.0.1:" + sftp.getPort() + "/srf";
    }

    @AfterAll
    static void stop() throws Exception {
        sftp.stop();
    }

    /** Leaves the program without SRF locations, backup paths or load state, as the other tests found it. */
    @AfterEach
    void clearLocations() {
        AppContext.getInstance().getServer().getResponseFiles().setPrimaryStore(null);
        AppContext.getInstance().getServer().getResponseFiles().setAltStore(null);
        RuntimeEnvironment.getInstance().getSharedMap().keySet().removeAll(List.of("primarySrfBackupPath", "altSrfBackupPath", "backupFilename"));
        JsBridgeDelegate.clearSrfInfo();
    }

    @Test
    void saveSrfWritesTheFileEncryptedToThePrimaryAndTheAlternate() throws Exception {
        Path primary = folder("p");
        Path alternate = folder("a");
        configure(primary, alternate);

        ok("jx_saveSRF", "save.srf", KEY, "answers");
        byte[] encrypted = new TextEncryptor().encrypt("answers".getBytes(UTF_8), KEY);
        assertArrayEquals(encrypted, Files.readAllBytes(primary.resolve("save.srf")));
        assertArrayEquals(encrypted, Files.readAllBytes(alternate.resolve("save.srf")));
    }

    @Test
    void loadSrfDecryptsTheFile() throws Exception {
        Path primary = folder("p");
        configure(primary, null);
        write(primary.resolve("load.srf"), "answers");

        assertEquals("answers", ok("jx_loadSRF", "load.srf", KEY));
        // A file that cannot be read is a failed read, not an empty file.
        Files.createDirectory(primary.resolve("held.srf"));
        assertEquals("SRF read failed", ok("jx_loadSRF", "held.srf", KEY));
    }

    @Test
    void deleteSrfRemovesTheFileFromBothLocations() throws Exception {
        Path primary = folder("p");
        Path alternate = folder("a");
        configure(primary, alternate);
        write(primary.resolve("gone.srf"), "x");
        write(alternate.resolve("gone.srf"), "x");

        ok("jx_deleteSRF", "gone.srf");
        assertFalse(Files.exists(primary.resolve("gone.srf")));
        assertFalse(Files.exists(alternate.resolve("gone.srf")));
    }

    @Test
    void uploadSrfCopiesTheFileToBothLocations() throws Exception {
        Path primary = folder("p");
        Path alternate = folder("a");
        configure(primary, alternate);
        Path source = Files.writeString(dir.resolve("picked.srf"), "uploaded");

        assertEquals("{\"success\":\"yes\"}", ok("jx_uploadSRF", source.toString(), "up.srf"));
        assertEquals("uploaded", Files.readString(primary.resolve("up.srf")));
        assertEquals("uploaded", Files.readString(alternate.resolve("up.srf")));
    }

    @Test
    void uploadSrfFailsWhenItsOnlyLocationCannotBeWritten() throws Exception {
        Path primary = folder("p");
        configure(primary, null);
        Files.createDirectory(primary.resolve("held.srf"));
        Path source = Files.writeString(dir.resolve("picked.srf"), "uploaded");

        assertEquals("{\"success\":\"no\"}", fail("jx_uploadSRF", source.toString(), "held.srf"));
    }

    @Test
    void testAndSetSrfResolvesTheLinuxLocationsAndValidatesAnSftpAlternate() throws Exception {
        String answer = ok("jx_testAndSetSRF", "{\"srflinuxprimary\":\"./srfbridge\",\"srfwinprimary\":\"C:\\\\srf\","
                + "\"srflinuxalternate\":\"" + sftpUrl + "\"}");
        JsonObject paths = JsonParser.parseString(answer).getAsJsonObject();
        String primary = paths.get("primarySRF").getAsString();
        assertTrue(primary.startsWith(System.getProperty("user.home")) && primary.endsWith(File.separator + "srfbridge"), primary);
        assertTrue(Files.isDirectory(Path.of(primary)));
        assertEquals(primary, paths.get("configuredPrimarySRF").getAsString());
        assertEquals(sftpUrl, paths.get("altSRF").getAsString());

        ok("jx_saveSRF", "remote.srf", KEY, "answers");
        assertArrayEquals(new TextEncryptor().encrypt("answers".getBytes(UTF_8), KEY), Files.readAllBytes(sftpFolder.resolve("remote.srf")));
    }

    @Test
    void setSrfLocationSetsThePrimaryAndIsSrfLocationValidTriesAFolderAndAnSftpLocation() throws Exception {
        Path primary = folder("p");
        ok("jx_setSRFLocation", primary.toString());
        ok("jx_saveSRF", "set.srf", KEY, "answers");
        assertTrue(Files.exists(primary.resolve("set.srf")));

        assertEquals("{\"success\":\"yes\"}", ok("jx_isSRFLocationValid", primary.toString()));
        assertEquals("{\"success\":\"yes\"}", ok("jx_isSRFLocationValid", sftpUrl));
        assertEquals("{\"success\":\"no\"}", fail("jx_isSRFLocationValid", sftpUrl.replace(":pw@", ":wrong@")));
        assertFalse(Files.exists(Path.of("sftp:")));
    }

    @Test
    void setSrfBackupPathLetsALoadRetryFromTheSftpBackupThenRestoresTheLocations() throws Exception {
        Path primary = folder("p");
        configure(primary, null);
        Files.write(sftpFolder.resolve("backup.srf"), new TextEncryptor().encrypt("saved answers".getBytes(UTF_8), KEY));

        ok("jx_setSRFBackupPath", sftpUrl, folder("b").toString(), "backup.srf");
        assertEquals("saved answers", ok("jx_loadSRF", "lost.srf", KEY));
        assertEquals(primary.toString(), AppContext.getInstance().getServer().getResponseFiles().getPrimaryStore().getLocation());
        assertEquals(null, AppContext.getInstance().getServer().getResponseFiles().getAltStore());
    }

    @Test
    void browseFileListsFoldersAndSrfFilesOrTheRoots() throws Exception {
        Files.createDirectory(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.srf"), "");
        Files.writeString(dir.resolve("notes.txt"), "");
        Files.writeString(dir.resolve(".hidden.srf"), "");

        assertEquals("[" + entry("..", dir.getParent().toString()) + "," + entry("sub", dir.resolve("sub").toString())
                + ",{\"dir\":\"false\",\"name\":\"a.srf\",\"path\":\"" + dir.resolve("a.srf") + "\"}]", ok("jx_browseFile", dir.toString()));
        assertEquals("[" + entry("/", "/") + "]", ok("jx_browseFile", ""));
    }

    @Test
    void practiceTestEndEndsTheTestInTheCoreAndLetsTheNextLoadRetryTheBackupAgain() throws Exception {
        configure(folder("p"), null);
        Path backup = folder("b");
        write(backup.resolve("backup.srf"), "saved answers");
        ok("jx_setSRFBackupPath", backup.toString(), backup.toString(), "backup.srf");
        assertEquals("saved answers", ok("jx_loadSRF", "lost.srf", KEY));
        // The load handler keeps its backup state for the rest of the test: no second retry.
        assertTrue(Program.call("jx_loadSRF", "lost.srf", KEY).contains(": fail"));

        int from = Program.log.size();
        ok("jx_practiceTestEnd");
        Program.await(from, line -> line.equals("Cleared proctor cache proxy address"), 10);
        assertEquals("saved answers", ok("jx_loadSRF", "lost.srf", KEY));
    }

    @Test
    void anUnwritableLocationIsRefusedAndTheValidPrimaryStays() throws Exception {
        Path primary = folder("p");
        configure(primary, null);
        String unwritable = Files.writeString(dir.resolve("a-file"), "").resolve("srf").toString();

        // A location the page leaves null counts as not given.
        String refused = fail("jx_testAndSetSRF", "{\"srflinuxprimary\":\"" + unwritable + "\",\"srflinuxalternate\":null}");
        assertEquals("1003", JsonParser.parseString(refused).getAsJsonObject().get("code").getAsString(), refused);
        assertEquals("{\"success\":\"no\"}", fail("jx_isSRFLocationValid", unwritable));
        ok("jx_saveSRF", "kept.srf", KEY, "answers");
        assertTrue(Files.exists(primary.resolve("kept.srf")));
    }

    @Test
    void loadingAMissingFileFails() throws Exception {
        configure(folder("p"), folder("a"));

        assertEquals("Unable to load SRF file", fail("jx_loadSRF", "missing.srf", KEY));
    }

    @Test
    void uploadRefusesANameThatIsNoPlainFileName() throws Exception {
        Path primary = folder("p");
        configure(primary, null);
        Path source = Files.writeString(dir.resolve("picked.srf"), "uploaded");

        assertEquals("{\"success\":\"no\"}", fail("jx_uploadSRF", source.toString(), "../up.srf"));
        assertFalse(Files.exists(dir.resolve("up.srf")));
    }

    @Test
    void aFailedPrimaryFallsBackToTheAlternate() throws Exception {
        Path alternate = folder("a");
        configure(folder("p"), alternate);
        // jx_setSRFLocation takes the location unchecked: a primary under a plain file cannot be written.
        ok("jx_setSRFLocation", Files.writeString(dir.resolve("a-file"), "").resolve("srf").toString());

        ok("jx_saveSRF", "both.srf", KEY, "answers");
        assertTrue(Files.exists(alternate.resolve("both.srf")));
        assertEquals("answers", ok("jx_loadSRF", "both.srf", KEY));
    }

    private Path folder(String name) throws Exception {
        return Files.createDirectory(dir.resolve(name));
    }

    private static void configure(Path primary, Path alternate) throws Exception {
        ok("jx_testAndSetSRF", "{\"srflinuxprimary\":\"" + primary + "\""
                + (alternate == null ? "" : ",\"srflinuxalternate\":\"" + alternate + "\"") + "}");
    }

    private static void write(Path file, String contents) throws Exception {
        Files.write(file, new TextEncryptor().encrypt(contents.getBytes(UTF_8), KEY));
    }

    private static String entry(String name, String path) {
        return "{\"dir\":\"true\",\"name\":\"" + name + "\",\"path\":\"" + path + "\"}";
    }

    /** Calls the function as the page does and returns the message of the ok callback that reaches the page. */
    private static String ok(String function, Object... args) throws Exception {
        return message(function, "ok", args);
    }

    private static String fail(String function, Object... args) throws Exception {
        return message(function, "fail", args);
    }

    private static String message(String function, String callback, Object... args) throws Exception {
        String line = Program.call(function, args);
        assertTrue(line.contains("]: " + callback), line);
        JsonObject answer = JsonParser.parseString(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'))).getAsJsonObject();
        return answer.get("message").getAsString();
    }
}
