package org.jibble.simpleftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the SimpleFTP library, which no registry serves: the calls the app makes, handed on
 * to commons-net's FTPClient. A refused step throws an IOException with the server's reply.
 */
public class SimpleFTP {
    private final FTPClient client = new FTPClient();

    public void connect(String host, int port, String user, String pass) throws IOException {
        client.connect(host, port);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, pass)) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException("SimpleFTP could not log in: " + reply);
        }
        client.enterLocalPassiveMode();
    }

    /**
     * bin, cwd and stor throw on a refused reply and return nothing, whereas the published
     * SimpleFTP returns false from these three calls.
     */
    public void bin() throws IOException {
        check(client.setFileType(FTP.BINARY_FILE_TYPE));
    }

    public void cwd(String dir) throws IOException {
        check(client.changeWorkingDirectory(dir));
    }

    public void stor(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            check(client.storeFile(file.getName(), in));
        } finally {
            in.close();
        }
    }

    public void disconnect() throws IOException {
        try {
            client.logout();
        } finally {
            client.disconnect();
        }
    }

    private void check(boolean ok) throws IOException {
        if (!ok) {
            throw new IOException("SimpleFTP: " + client.getReplyString());
        }
    }
}
