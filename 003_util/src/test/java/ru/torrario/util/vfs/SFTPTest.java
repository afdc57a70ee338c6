package ru.torrario.util.vfs;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import ru.torrario.util.io.reader.SFTPRecordsReader;
import ru.torrario.util.io.reader.StringArrayRecordsCreator;
import ru.torrario.util.vfs.sftp.SFTPContentAccessor;
import ru.torrario.util.vfs.sftp.SFTPSessionManager;

public class SFTPTest {

    private Path root;
    private SshServer server;
    private int port;
    /**
     * Holds the user.home value from before the tests, so it can be put back after them.
     */
    private String userHome;

    @BeforeClass
    public void startServer() throws Exception {
        root = Files.createTempDirectory("sftp");
        server = createServer(0);
        port = server.getPort();
        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve(".ssh"));
        Files.write(home.resolve(".ssh/known_hosts"), ("[127.0.0.1]:" + port + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n").getBytes(StandardCharsets.UTF_8));
        // System.setProperty returns the previous value, which is saved so stopServer can restore
        // it.
        userHome = System.setProperty("user.home", home.toString());
    }

    /**
     * Used both at startup with port 0 and for the restart on the fixed port.
     */
    private SshServer createServer(int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // The host key is kept in a ".ser" file next to root, so a server recreated here reuses
        // the same key. The known_hosts entry written earlier therefore still matches after the
        // restart.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolveSibling(root.getFileName() + ".ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session sees root as "/", so remote "/in/renamed.txt" maps to root/in/renamed.txt,
        // as the Files.exists checks assume.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        return sshd;
    }

    /**
     * alwaysRun restores user.home and stops the server even when a test or setup fails.
     */
    @AfterClass(alwaysRun = true)
    public void stopServer() throws Exception {
        System.setProperty("user.home", userHome);
        server.stop(true);
    }

    @Test
    public void sessionManagerWorksWithRemoteFiles() throws Exception {
        SFTPSessionManager manager = new SFTPSessionManager("127.0.0.1", port, "tester", "secret", 5000, null);
        manager.connect();
        try {
            File local = File.createTempFile("local", ".txt");
            // The "#c" line matches the "#" comment prefix given to the reader below. Only the two
            // "1;Ann" and "2;Bob" lines are expected as records.
            Files.write(local.toPath(), "1;Ann\n#c\n2;Bob\n".getBytes(StandardCharsets.UTF_8));
            manager.mkdir("/in");
            manager.writeContent(local.getPath(), "/in/people.txt");
            assertTrue(manager.exist("/in/people.txt"));
            assertFalse(manager.exist("/in/none.txt"));
            // Names starting with "." are dropped so the "." and ".." entries that SFTP listings
            // include do not count.
            List<String> names = manager.ls("/in").stream().map(ChannelSftp.LsEntry::getFilename).filter(n -> !n.startsWith(".")).collect(Collectors.toList());
            assertEquals(names, Collections.singletonList("people.txt"));
            assertEquals(manager.stat("/in/people.txt").getSize(), local.length());

            File copy = File.createTempFile("copy", ".txt");
            manager.readContent("/in/people.txt", copy.getPath());
            assertEquals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(local.toPath()));

            SFTPRecordsReader<String[], StringArrayRecordsCreator> reader = new SFTPRecordsReader<>(manager, "/in/people.txt", StandardCharsets.UTF_8, "#", new StringArrayRecordsCreator(";", 0));
            // A single next() call is expected to return both records of this small file.
            List<String[]> records = reader.next();
            reader.close();
            assertEquals(records.size(), 2);
            assertEquals(records.get(1), new String[]{"2", "Bob"});

            manager.rename("/in/people.txt", "/in/renamed.txt");
            assertTrue(Files.exists(root.resolve("in/renamed.txt")));
            manager.rm("/in/renamed.txt");
            manager.rmdir("/in");
            assertFalse(Files.exists(root.resolve("in")));
        } finally {
            manager.disconnect();
        }
        // After disconnect the manager must report no open session.
        assertFalse(manager.isSessionEstablished());
    }

    @Test(expectedExceptions = JSchException.class, expectedExceptionsMessageRegExp = "reject HostKey.*")
    public void sessionManagerRefusesAnUnknownHostKey() throws Exception {
        new SFTPSessionManager("localhost", port, "tester", "secret", 5000, null).connect();
    }

    @Test
    public void reconnectingAccessorRetriesAfterTheServerDropped() throws Exception {
        Files.write(root.resolve("kept.txt"), "x".getBytes(StandardCharsets.UTF_8));
        SFTPContentAccessor accessor = ReConnectableVFSContentAccessor.newInstance(
                new SFTPSessionManager("127.0.0.1", port, "tester", "secret", 5000, null), 20, 100, 1000);
        assertTrue(accessor.exist("/kept.txt"));

        // The server goes down, and a thread brings up a new one on the same port 500 ms later.
        // The exist call below has to keep retrying across that gap to succeed.
        server.stop(true);
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(500);
                // The field is reassigned so that stopServer stops this new instance.
                server = createServer(port);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        restart.start();
        assertTrue(accessor.exist("/kept.txt"));
        // Joining makes sure the restart has finished, and any exception from it has been thrown,
        // before the accessor disconnects.
        restart.join();
        accessor.disconnect();
    }
}
