// Stand-in written for this project: the photometer's socket (the Wi-Fi path of the board
// commands, MessageDispatcherService / NetworkCommUtils.sendMessageAndWait), listening on
// NetworkCommUtils.defaultPort of this machine (AppConstants.boardHost resolves here through the
// tests' hosts file). Each connection carries one command frame "<Xtt.fields>"; the board
// (ble.PhotometerPeer, the same board as over BLE) answers it with one frame on the same
// connection, the spectrum whole.
package standins;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ble.PhotometerPeer;

public class BoardSocket {

    private static BoardSocket running;

    public final PhotometerPeer board;
    private final ServerSocket server;

    private BoardSocket(PhotometerPeer board, int port) throws Exception {
        this.board = board;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "board-socket");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the board's socket on the app's port (once). */
    public static synchronized BoardSocket start(PhotometerPeer board) throws Exception {
        stop();
        running = new BoardSocket(board, app.analysis.NetworkCommUtils.defaultPort);
        return running;
    }

    /** The README's start: a factory-new board. */
    public static void register() throws Exception {
        start(new PhotometerPeer("AA:BB:CC:00:00:01", "SA0001"));
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.server.close();
            } catch (Exception ignored) {
            }
            running = null;
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder frame = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    frame.append((char) c);
                    if (c == '>') break;
                }
                String answer = board.answer(frame.toString());
                if (answer != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write(answer.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (Exception e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }
}
