/*
 * Extends the generic accessor with SFTP file operations on remote paths, returning JSch types
 * such as SftpATTRS and ChannelSftp.LsEntry directly.
 */
package ru.torrario.util.vfs.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.util.Vector;

import ru.torrario.util.vfs.VFSContentAccessor;

/**
 * {@code SFTPContentAccessor} - SFTP(SSH File Transfer Protocol) content accessor
 */
public interface SFTPContentAccessor extends VFSContentAccessor {

    boolean isSessionEstablished();

    String pwd() throws Exception;

    SftpATTRS stat(String path) throws Exception;

    Vector<ChannelSftp.LsEntry> ls(String path) throws Exception;

    void mkdir(String path) throws Exception;

    void rmdir(String path) throws Exception;

    void rm(String path) throws Exception;

    void rename(String src, String dst) throws Exception;

    /**
     * In SFTPSessionManager only a no-such-file error yields false; other failures are thrown.
     */
    boolean exist(String path) throws Exception;

    /**
     * SFTPSessionManager downloads remote src to local dst here, and writeContent uploads in the
     * other direction.
     */
    void readContent(String src, String dst) throws Exception;

    void writeContent(String src, String dst) throws Exception;
}
