/*
 * Provides SFTP access through one JSch session guarded by a reentrant lock and a single-slot pool
 * holding at most one idle channel. Each file operation takes a channel with retrieveChannel,
 * which first checks the link and rebuilds the session if it is down, then returns the channel
 * through releaseChannel. Link checks open a plain TCP socket to the server, so an unreachable
 * server surfaces as an exception rather than false. SFTPExceptionTranslator turns certain JSch
 * failure messages into ConnectException so ReConnectableVFSContentAccessor can retry them.
 */
package ru.torrario.util.vfs.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import ru.torrario.util.io.IOUtils;
import ru.torrario.util.vfs.VFSExceptionTranslator;

public class SFTPSessionManager implements SFTPContentAccessor {

    private final String serverHost;
    private final int serverPort;
    private final String username;
    private final String password;
    private final int connectionTimeout;
    private final Properties connectionProperties;

    /**
     * Guards session; being reentrant lets retrieveChannel call isConnected and connect, which
     * lock again, while already holding it.
     */
    private final Lock linkLock;
    private Session session;
    /**
     * Holds at most one spare open channel, shared across threads without the lock.
     */
    private final AtomicReference<ChannelSftp> idleChannel;

    public SFTPSessionManager(String serverHost, int serverPort, String username, String password, int connectionTimeout, Properties connectionProperties) {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.username = username;
        this.password = password;
        // Negative values become zero, which Socket.connect and setSoTimeout treat as no timeout.
        this.connectionTimeout = connectionTimeout > 0 ? connectionTimeout : 0;
        this.connectionProperties = connectionProperties != null ? connectionProperties : createDefaultConnectionProperties();

        this.idleChannel = new AtomicReference<ChannelSftp>();
        this.linkLock = new ReentrantLock();
    }

    private Properties createDefaultConnectionProperties() {
        final Properties result = new Properties();
        // Used only when no properties are passed; with strict checking JSch rejects a server
        // whose host key is not already known.
        result.put("StrictHostKeyChecking", "yes");
        return result;
    }

    /**
     * Returns a channel the caller owns until releaseChannel; reusing the idle one saves opening a
     * channel per operation.
     */
    private ChannelSftp retrieveChannel() throws Exception {
        linkLock.lock();
        try {
            if (!isConnected()) {
                // disconnect comes first so the old session and idle channel are closed before
                // connect replaces them.
                disconnect();
                connect();
            }

            ChannelSftp channel = idleChannel.getAndSet(null);
            if (channel == null) {
                channel = (ChannelSftp) session.openChannel("sftp");
                channel.connect(connectionTimeout);
            }
            return channel;
        } finally {
            linkLock.unlock();
        }
    }

    /**
     * Runs without the lock: a still-open channel fills the empty idle slot, otherwise it is
     * closed, and closed channels are dropped. Example: two concurrent operations, one reusing the
     * idle channel and one opening a new one; whichever releases first is kept, the second is
     * disconnected.
     */
    private void releaseChannel(ChannelSftp channel) {
        if (channel != null) {
            if (!channel.isClosed() && channel.isConnected()) {
                if (!idleChannel.compareAndSet(null, channel)) channel.disconnect();
            }
        }
    }

    @Override
    public boolean isSessionEstablished() {
        linkLock.lock();
        try {
            return session != null && session.isConnected();
        } finally {
            linkLock.unlock();
        }
    }

    @Override
    public void validateCommunicationLink() throws Exception {
        // Opens and immediately closes a TCP connection; any failure, such as ConnectException or
        // a timeout, is thrown to the caller.
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(connectionTimeout);
            socket.connect(new InetSocketAddress(serverHost, serverPort), connectionTimeout);
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }

    @Override
    public boolean isConnected() throws Exception {
        // The probe runs before the session check, so this throws instead of returning false when
        // the server is unreachable.
        validateCommunicationLink();
        return isSessionEstablished();
    }

    @Override
    public void connect() throws Exception {
        // Probing outside the lock fails fast on an unreachable server before any JSch work.
        validateCommunicationLink();
        linkLock.lock();
        try {
            final JSch jsch = new JSch();
            jsch.setKnownHosts("~/.ssh/known_hosts");
            session = jsch.getSession(username, serverHost, serverPort);
            session.setUserInfo(SFTPNoPromptUserInfo.INSTANCE);
            session.setPassword(password);

            if (connectionProperties != null) {
                session.setConfig(connectionProperties);
            }
            // The daemon session thread does not keep the JVM running.
            session.setDaemonThread(true);
            session.connect(connectionTimeout);

            final ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(connectionTimeout);
            // The first channel goes straight into the idle slot for the next operation.
            idleChannel.set(channel);
        } finally {
            linkLock.unlock();
        }
    }

    @Override
    public void disconnect() {
        linkLock.lock();
        try {
            final ChannelSftp channel = idleChannel.getAndSet(null);
            if (channel != null) {
                channel.disconnect();
            }

            if (session != null) {
                session.disconnect();
                // Clearing session makes isSessionEstablished false until connect runs again.
                session = null;
            }
        } finally {
            linkLock.unlock();
        }
    }

    @Override
    public VFSExceptionTranslator retrieveExceptionTranslator() {
        return SFTPExceptionTranslator.instance;
    }

    @Override
    public String pwd() throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            return channel.pwd();
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public SftpATTRS stat(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            return channel.stat(path);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public Vector<ChannelSftp.LsEntry> ls(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            return channel.ls(path);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void mkdir(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.mkdir(path);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void rmdir(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.rmdir(path);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void rm(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.rm(path);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void rename(String src, String dst) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.rename(src, dst);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public boolean exist(String path) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.stat(path);
            return true;
        } catch (Exception ex) {
            // Only a missing file means false; permission and link errors are rethrown.
            if (ex instanceof SftpException && ((SftpException) ex).id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
                return false;
            else
                throw ex;
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void readContent(String src, String dst) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            // Downloads remote src into local dst; writeContent uses put to upload local src to
            // remote dst.
            channel.get(src, dst);
        } finally {
            releaseChannel(channel);
        }
    }

    @Override
    public void writeContent(String src, String dst) throws Exception {
        ChannelSftp channel = retrieveChannel();
        try {
            channel.put(src, dst);
        } finally {
            releaseChannel(channel);
        }
    }

    /**
     * Translation happens before the SocketException check in ReConnectableVFSContentAccessor, so
     * the ConnectException returned here makes matching failures retryable.
     */
    public static final class SFTPExceptionTranslator implements VFSExceptionTranslator {

        public static SFTPExceptionTranslator instance = new SFTPExceptionTranslator();

        // соответствие сообщения об ошибке паттерну означает неработоспособность канала
        private static Pattern communicationExceptionPattern = Pattern.compile("(Pipe closed)|(java.net.ConnectException.*)|(session is down)|(inputstream is closed)");

        @Override
        public Throwable translate(Throwable th) {
            final String message = th.getMessage();

            // matches needs the whole message to fit: "Pipe closed" and
            // "java.net.ConnectException: Connection refused" match, but "Pipe closed early" does
            // not. The new exception keeps only the message.
            if (message != null && communicationExceptionPattern.matcher(message).matches()) {
                return new ConnectException(message);
            } else return th;
        }
    }
}
