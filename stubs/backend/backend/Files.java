// Stand-in for the app's file and page servers, part of the server stand-in: uploads on port 8009
// (multipart "photo"), the uploaded files, stickers, terms pages and the payment page on port 80.
// Billing is not rebuilt: the payment page never takes a payment and credits nothing.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

class Files {
    static void start(Backend backend) throws IOException {
        HttpServer upload = HttpServer.create(new InetSocketAddress(Backend.HOST, 8009), 0);
        upload.createContext("/upload", ex -> {
            try {
                if (backend.uploadsDown) {
                    Backend.send(ex, 503, "text/plain", "out of service".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                receive(backend, ex);
                Backend.send(ex, 200, "application/json", "{\"errNum\":\"0\"}".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                Backend.send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        upload.start();
        HttpServer web = HttpServer.create(new InetSocketAddress(Backend.HOST, 80), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/imageUpload/uploads/")) {
                byte[] file = backend.uploads.get(path.substring("/imageUpload/uploads/".length()));
                Backend.send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
            } else if (path.startsWith("/stickers/")) {
                Backend.send(ex, 200, "image/png", sticker(path.hashCode()));
            } else if (path.startsWith("/pp/")) {
                Backend.send(ex, 200, "text/html", page("Terms and conditions", "The terms of the service.").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/pay.nl/")) {
                Backend.send(ex, 200, "text/html", page("Payment", "Payment is not available: this order stays unpaid.").getBytes(StandardCharsets.UTF_8));
            } else {
                Backend.send(ex, 404, "text/plain", new byte[0]);
            }
        });
        web.start();
    }

    static String page(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    static byte[] sticker(int seed) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(seed & 0xFFFFFF));
        g.fillOval(0, 0, 32, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Keeps the "photo" part of a multipart upload under its file name. */
    static void receive(Backend backend, HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(buffer);
        }
        byte[] body = buffer.toByteArray();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int name = headers.indexOf("filename=\"");
            if (headers.contains("name=\"photo\"") && name >= 0) {
                String file = headers.substring(name + 10, headers.indexOf('"', name + 10));
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                backend.uploads.put(file, content);
            }
            start = next;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
