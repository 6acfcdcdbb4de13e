// Stand-in for music-host.example, the app's server, which can't be had here. Port 5151 takes one
// packet (4-byte big-endian length, then a PCM WAV) and answers the catalog song whose tone is the
// sound's dominant frequency, or "404 - 404"; port 443 serves /ad.json and /Covers/<artist>.jpg
// over TLS, with the key whose certificate the app bundles as R.raw.certificate.
// Run from the project's folder: java stubs/host/musichost/MusicHost.java
package musichost;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MusicHost {
    static final String HOME = "stubs/host/";
    /** The catalog: each song is known by the tone, in Hz, that it is heard as. */
    static final int[] TONES = {440, 660};
    static final String[] SONGS = {"Mehdi Yarrahi - Hamin Saat", "Hamid Askari - Esrar"};
    static final int TOLERANCE = 10;

    private final ServerSocket recognition, web;

    private MusicHost(ServerSocket recognition, ServerSocket web) {
        this.recognition = recognition;
        this.web = web;
    }

    public static MusicHost start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(HOME + "music-host.p12").toPath())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        MusicHost host = new MusicHost(new ServerSocket(5151), tls.getServerSocketFactory().createServerSocket(443));
        serve(host.recognition, MusicHost::recognise);
        serve(host.web, MusicHost::page);
        return host;
    }

    public void stop() throws IOException {
        recognition.close();
        web.close();
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private static void serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (IOException e) {
                            System.err.println("music-host: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void recognise(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] wav = new byte[in.readInt()];
        in.readFully(wav);

        String match = "404 - 404";
        double hz = dominantFrequency(wav);
        for (int i = 0; i < TONES.length; i++)
            if (Math.abs(hz - TONES[i]) <= TOLERANCE)
                match = SONGS[i] + ".mp3.sah";
        System.out.println("music-host: heard " + Math.round(hz) + " Hz, answered " + match);
        // Two leading characters, then the name; the end of the stream ends the reply.
        OutputStream out = socket.getOutputStream();
        out.write(("OK" + match).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * The frequency of a 16-bit mono PCM WAV, from how often its samples cross zero; 0 for
     * silence or for anything that is not such a WAV.
     */
    static double dominantFrequency(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getShort(34) != 16)
            return 0;
        int rate = b.getInt(24);
        int samples = Math.min(b.getInt(40), wav.length - 44) / 2;
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < samples; i++) {
            short sample = b.getShort(44 + 2 * i);
            if (sample != 0) {
                if (previous != 0 && (sample > 0) != (previous > 0))
                    crossings++;
                previous = sample;
            }
        }
        return samples == 0 ? 0 : crossings / 2.0 * rate / samples;
    }

    private static void page(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder request = new StringBuilder();
        int c;
        while (!request.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1)
            request.append((char) c);
        String line = request.toString().split("\r\n")[0];
        String path = URLDecoder.decode(line.substring(line.indexOf(' ') + 1, Math.max(line.indexOf(' ') + 1, line.lastIndexOf(' '))), StandardCharsets.UTF_8);

        File file = null;
        if (path.equals("/ad.json"))
            file = new File(HOME + "ad.json");
        else if (path.startsWith("/Covers/") && !path.contains(".."))
            file = new File(HOME + path.substring(1));

        OutputStream out = socket.getOutputStream();
        if (file == null || !file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            String type = path.endsWith(".json") ? "application/json" : "image/jpeg";
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
        }
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("music-host: serving 5151 and 443");
        Thread.currentThread().join();
    }
}
