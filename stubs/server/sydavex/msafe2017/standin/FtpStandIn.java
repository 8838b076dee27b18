package sydavex.msafe2017.standin;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company FTP hosts (config.FtpFoto, FtpKtp, FtpInfo): an embedded Apache
 * FtpServer on 127.0.0.1 with the users the app logs in as (FTP_USER and ftpuser, password
 * FTP_PASSWORD), both at one home with the folders msafe (customer photos) and ktp (ID cards).
 */
public class FtpStandIn {
    private File myHome;
    private FtpServer myServer;
    private Listener myListener;

    public void start() throws IOException, FtpException {
        myHome = Files.createTempDirectory("msafe-ftp").toFile();
        FtpServerFactory afactory = new FtpServerFactory();
        ListenerFactory alistener = new ListenerFactory();
        alistener.setServerAddress("127.0.0.1");
        alistener.setPort(0);
        myListener = alistener.createListener();
        afactory.addListener("default", myListener);
        afactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        for (String auser : new String[]{"FTP_USER", "ftpuser"}) {
            BaseUser a = new BaseUser();
            a.setName(auser);
            a.setPassword("FTP_PASSWORD");
            a.setHomeDirectory(myHome.getAbsolutePath());
            a.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            afactory.getUserManager().save(a);
        }
        myServer = afactory.createServer();
        myServer.start();
    }

    public int port() {
        return myListener.getPort();
    }

    /** A file on the server, e.g. file("msafe", "1001.jpg"). */
    public File file(String iFolder, String iName) {
        return new File(new File(myHome, iFolder), iName);
    }

    /** Empties msafe and ktp, then puts a front photo msafe/<id>.jpg for each customer id given. */
    public void reset(List<String> iPhotos) throws IOException {
        for (String afolder : new String[]{"msafe", "ktp"}) {
            File adir = new File(myHome, afolder);
            File[] afiles = adir.listFiles();
            for (int i = 0; afiles != null && i < afiles.length; i++) {
                Files.delete(afiles[i].toPath());
            }
            adir.mkdirs();
        }
        for (String aid : iPhotos) {
            BufferedImage aimg = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    aimg.setRGB(x, y, y < 24 ? Color.ORANGE.getRGB() : Color.DARK_GRAY.getRGB());
                }
            }
            ImageIO.write(aimg, "jpg", file("msafe", aid + ".jpg"));
        }
    }
}
