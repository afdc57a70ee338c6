/*
 * A single JSch UserInfo instance that never prompts: it supplies no password or passphrase,
 * answers every yes/no question and prompt with false, and discards messages.
 */
package ru.torrario.util.vfs.sftp;

import com.jcraft.jsch.UserInfo;

/**
 * Ничего не спрашивает: неизвестный или измененный ключ хоста отклоняется, пароль задается в сессии
 */
enum SFTPNoPromptUserInfo implements UserInfo {

    INSTANCE;

    @Override
    public String getPassphrase() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean promptPassword(String message) {
        return false;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override
    public boolean promptYesNo(String message) {
        return false;
    }

    @Override
    public void showMessage(String message) {
    }
}
