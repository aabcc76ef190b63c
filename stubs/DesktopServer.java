// Stand-in for the desktop-side server that the viewer polls over HTTP (the real one is not available).
// It holds a 640x480 desktop of its own, applies the viewer's key and pointer events to it and answers
// each poll with PNG tiles of the region asked for, in the protocol that RfbClient speaks.
// Start: java stubs/DesktopServer.java PASSWORD [PORT]   (port 8314 when left out)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class DesktopServer {
    static final int WIDTH = 640, HEIGHT = 480, TILE = 64, GRID = 32, TEXT_TOP = 36, LINE = 14;
    static final BufferedImage desktop = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    static final BufferedImage lastSent = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    static final StringBuilder text = new StringBuilder();
    static String password;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        password = args[0];
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8314;
        drawBackground();
        drawText();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", DesktopServer::handle);
        server.start();
        System.out.println("desktop " + WIDTH + "x" + HEIGHT + " served on port " + port);
    }

    static void drawBackground() {
        Graphics2D g = desktop.createGraphics();
        g.setColor(new Color(0xDDE6F0));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x8899AA));
        for (int i = 0; i < WIDTH; i += GRID) g.drawLine(i, 0, i, HEIGHT - 1);
        for (int i = 0; i < HEIGHT; i += GRID) g.drawLine(0, i, WIDTH - 1, i);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (int x = 0; x < WIDTH; x += 4 * GRID)
            for (int y = 0; y < HEIGHT; y += 4 * GRID) g.drawString(x + "," + y, x + 3, y + 13);
        g.dispose();
    }

    // The text area: what the key events typed, wrapped, its last lines shown.
    static void drawText() {
        Graphics2D g = desktop.createGraphics();
        int left = 4, width = WIDTH - 8, rows = 8;
        g.setColor(Color.WHITE);
        g.fillRect(left, TEXT_TOP, width, rows * LINE + 4);
        g.setColor(Color.BLACK);
        g.drawRect(left, TEXT_TOP, width, rows * LINE + 4);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        int columns = width / g.getFontMetrics().charWidth('m') - 1;
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || line.length() == columns) {
                lines.add(line.toString());
                line.setLength(0);
                if (i == text.length() || text.charAt(i) == '\n') continue;
            }
            line.append(text.charAt(i));
        }
        lines = lines.subList(Math.max(0, lines.size() - rows), lines.size());
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), left + 4, TEXT_TOP + (i + 1) * LINE);
        g.dispose();
    }

    static void key(int keysym, boolean down) {
        boolean printable = keysym < 0x100 && !Character.isISOControl(keysym);
        System.out.printf("key %s 0x%04X%s%n", down ? "down" : "up", keysym, printable ? " '" + (char) keysym + "'" : "");
        if (!down) return;
        if (printable) text.append((char) keysym);
        else if (keysym == 0xFF0D) text.append('\n');
        else if (keysym == 0xFF08) text.setLength(Math.max(0, text.length() - 1));
        else text.append(String.format("[%04X]", keysym));
        drawText();
    }

    static void pointer(int x, int y, int mask) {
        System.out.println("pointer x=" + x + " y=" + y + " mask=" + mask);
        if (mask == 0) return;
        Graphics2D g = desktop.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(x - 2, y - 2, 5, 5);
        g.dispose();
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // the first byte holds the length of the rest, in 8 bits only: the body itself says how long it is
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 1, body.length - 1));
        byte[] pw = new byte[in.readUnsignedByte()];
        in.readFully(pw);
        int x = in.readUnsignedShort(), y = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
        boolean full = in.readUnsignedByte() == 1;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeBytes("AVPI");
        if (!new String(pw).equals(password)) {
            System.out.println("wrong password");
            out.writeByte(1);
        } else {
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                if (in.readUnsignedByte() == 0) key(in.readUnsignedShort(), in.readUnsignedByte() == 1);
                else pointer(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedByte());
            }
            if (full) System.out.println("region x=" + x + " y=" + y + " w=" + w + " h=" + h);
            out.writeByte(0);
            out.writeShort(WIDTH);
            out.writeShort(HEIGHT);
            for (int ty = y; ty < Math.min(y + h, HEIGHT); ty += TILE) {
                for (int tx = x; tx < Math.min(x + w, WIDTH); tx += TILE) {
                    int tw = Math.min(TILE, Math.min(x + w, WIDTH) - tx), th = Math.min(TILE, Math.min(y + h, HEIGHT) - ty);
                    int[] pixels = desktop.getRGB(tx, ty, tw, th, null, 0, tw);
                    if (!full && Arrays.equals(pixels, lastSent.getRGB(tx, ty, tw, th, null, 0, tw))) continue;
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(desktop.getSubimage(tx, ty, tw, th), "png", png);
                    out.writeShort(tx - x);
                    out.writeShort(ty - y);
                    out.writeShort(png.size());
                    png.writeTo(out);
                }
            }
            lastSent.setData(desktop.getData());
        }
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }
}
