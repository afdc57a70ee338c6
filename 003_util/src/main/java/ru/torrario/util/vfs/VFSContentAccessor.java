package ru.torrario.util.vfs;

/**
 * {@code VFSContentAccessor} - VFS(Virtual File System) content accessor
 */
public interface VFSContentAccessor {
    /**
     *
     * @return  {@code true} if current session is connected. {@code false} otherwise
     * @throws Exception
     */
    boolean isConnected() throws Exception;

    void validateCommunicationLink() throws Exception;

    void connect() throws Exception;

    void disconnect();

    VFSExceptionTranslator retrieveExceptionTranslator();
}
