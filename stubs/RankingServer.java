/*
 * Stand-in for the game's ranking server (the real one can't be had): a plain server that
 * speaks the frames of app.media.SocketClient and keeps the scores it is sent in memory,
 * best first. Not the real server.
 *
 * Start: java stubs/RankingServer.java [port]   (default 11014; 0 picks a free port)
 * It prints "listening on PORT" once it accepts connections.
 *
 * A frame: a 2-byte little-endian length (itself included), a 2-byte code, then data.
 * Replies carry the code + 1 and a status byte (1 = done).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RankingServer {
    private static final int NAME = 12, BOARD_NAME = 30, ROW_GAP = 5;

    /** A score and who sent it. */
    private static final class Entry {
        final String name;
        final long score;

        Entry(String name, long score) {
            this.name = name;
            this.score = score;
        }
    }

    private static final List<Entry> scores = new ArrayList<>();   // best first
    private static final Set<String> names = new HashSet<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 11014);
        System.out.println("listening on " + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        String player = "";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] frame = new byte[length - 2];
                in.readFully(frame);
                ByteBuffer data = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int code = data.getShort() & 0xFFFF;
                ByteBuffer reply = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
                reply.putShort((short) (code + 1)).put((byte) 1);
                switch (code) {
                    case 0x100: // login: name, game id, tag
                        player = text(data, NAME);
                        break;
                    case 0x150: // is this new name free? 0 free (and now held), else taken
                        data.get();
                        String name = text(data, NAME);
                        synchronized (names) {
                            reply.put((byte) (names.add(name) ? 0 : 1));
                        }
                        break;
                    case 0x102: // submit: board name, two bytes, count, then count x (key, long)
                        text(data, BOARD_NAME);
                        data.get();
                        data.get();
                        int count = data.get();
                        for (int i = 0; i < count; i++) {
                            data.get();
                            add(new Entry(player, data.getLong()));
                        }
                        break;
                    case 0x110: // ranking: flag pairs, slot list, four bytes (the last: how many rows)
                        int flags = data.get();
                        data.position(data.position() + 2 * flags);
                        int slots = data.get();
                        data.position(data.position() + slots + 3);
                        ranking(reply, player, data.get(), slots);
                        break;
                    default:
                        reply.put(2, (byte) 0);
                }
                byte[] body = new byte[reply.position()];
                reply.flip().get(body);
                byte[] frameOut = new byte[body.length + 2];
                frameOut[0] = (byte) frameOut.length;
                frameOut[1] = (byte) (frameOut.length >> 8);
                System.arraycopy(body, 0, frameOut, 2, body.length);
                out.write(frameOut);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static String text(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1).trim();
    }

    private static void add(Entry entry) {
        synchronized (scores) {
            int at = 0;
            while (at < scores.size() && scores.get(at).score >= entry.score) {
                at++;
            }
            scores.add(at, entry);
        }
    }

    /** The player's rank (int at 3), the row count (byte at 8), then rows of name 30 + 5 bytes + a long a slot. */
    private static void ranking(ByteBuffer reply, String player, int rows, int slots) {
        synchronized (scores) {
            int rank = 0;
            for (int i = 0; i < scores.size() && rank == 0; i++) {
                if (scores.get(i).name.equals(player)) {
                    rank = i + 1;
                }
            }
            int shown = Math.min(rows, scores.size());
            reply.putInt(rank).put((byte) 0).put((byte) shown);
            for (int i = 0; i < shown; i++) {
                byte[] name = new byte[BOARD_NAME];
                byte[] text = scores.get(i).name.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(text, 0, name, 0, Math.min(text.length, BOARD_NAME));
                reply.put(name).put(new byte[ROW_GAP]);
                for (int slot = 0; slot < slots; slot++) {
                    reply.putLong(scores.get(i).score);
                }
            }
        }
    }
}
