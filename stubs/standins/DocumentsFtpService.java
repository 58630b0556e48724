// Stand-in written for this project: the documents FTP server (AppConstants.ftpHost, port
// ftpPort, user ftpUser) from which DocDownloadsFragment lists and downloads the documents. It is
// MockFtpServer's FakeFtpServer (a served package) serving the files of a folder, the metadata
// JSON and the PDFs, in the folder AppConstants.ftpRemoteDir.
package standins;

import app.analysis.AppConstants;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.File;
import java.nio.file.Files;

public class DocumentsFtpService {

    /** The folder served by register() (the README's start). */
    public static String folder = "src/test/resources/standins/docs";
    private static FakeFtpServer server;

    public static void register() throws Exception {
        start(new File(folder));
    }

    /** Serves the files of this folder; stops a server already running. */
    public static synchronized void start(File folder) throws Exception {
        stop();
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        String remoteDir = "/" + AppConstants.ftpRemoteDir;
        fileSystem.add(new DirectoryEntry(remoteDir));
        for (File file : folder.listFiles()) {
            FileEntry entry = new FileEntry(remoteDir + "/" + file.getName());
            entry.setContents(Files.readAllBytes(file.toPath()));
            fileSystem.add(entry);
        }
        server = new FakeFtpServer();
        server.setServerControlPort(AppConstants.ftpPort);
        server.setSystemName("UNIX");
        server.addUserAccount(new UserAccount(AppConstants.ftpUser, AppConstants.ftpPassword, "/"));
        server.setFileSystem(fileSystem);
        server.start();
        for (int i = 0; i < 500 && !server.isStarted(); i++) {
            Thread.sleep(10);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
