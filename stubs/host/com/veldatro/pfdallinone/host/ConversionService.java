/*
 * Stands in for the conversion web service that the app reaches through Remote Config: an HTTP
 * server on a free loopback port that does each conversion for real with PDFBox and POI, and
 * serves the Remote Config JSON at /remoteconfig with every key pointing at itself.
 */
package com.veldatro.pfdallinone.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

public class ConversionService {

    private static final String[][] TYPES = {
            {"pdf-to-ppt", "pptx"}, {"pdf-to-word", "docx"}, {"pdf-to-image", "zip"},
            {"ppt-to-pdf", "pdf"}, {"word-to-pdf", "pdf"}, {"excel-to-pdf", "pdf"}, {"image-to-pdf", "pdf"}};

    private HttpServer server;
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Excel jobs: id to "converting", "failed" or "converted". */
    private final Map<String, String> jobStatus = new ConcurrentHashMap<>();
    /** Convert tasks: id to type, and id to the uploaded bytes. */
    private final Map<String, String> taskTypes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Finished files by name ("7.xlsx"), under /excel/ and /convert/. */
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();

    public void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remoteconfig", this::remoteConfig);
        server.createContext("/excel/", this::excel);
        server.createContext("/convert/", this::convert);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
        background.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The value for the system property remoteconfig.url. */
    public String getRemoteConfigUrl() {
        return getBaseUrl() + "remoteconfig";
    }

    private void remoteConfig(HttpExchange exchange) throws IOException {
        String base = getBaseUrl();
        reply(exchange, "{\"baseUrlPDFtoExcel\":\"" + base + "excel/\",\"uploadURLpdfToExcel\":\"upload\","
                + "\"getStatusURL\":\"status?jobId=\",\"baseUrlConvertXtoY\":\"" + base + "convert/\","
                + "\"initTaskURL\":\"init?type=\",\"uploadURL\":\"upload?task=\",\"startURL\":\"start?task=\"}");
    }

    private void excel(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/excel/".length());
        if (name.equals("upload") && exchange.getRequestMethod().equals("POST")) {
            final byte[] pdf = fileData(exchange);
            if (pdf == null || !startsWith(pdf, "%PDF")) {
                reply(exchange, "{\"status\":\"0\"}");
                return;
            }
            final String id = String.valueOf(nextId.getAndIncrement());
            jobStatus.put(id, "converting");
            background.execute(() -> {
                try {
                    results.put(id + ".xlsx", pdfToXlsx(pdf));
                    jobStatus.put(id, "converted");
                } catch (Exception e) {
                    e.printStackTrace();
                    jobStatus.put(id, "failed");
                }
            });
            reply(exchange, "{\"status\":\"1\",\"jobId\":" + id + "}");
        } else if (name.equals("status")) {
            String id = query(exchange, "jobId");
            String status = id == null ? null : jobStatus.get(id);
            if (status == null || status.equals("failed")) {
                reply(exchange, "{\"status\":\"failed\"}");
            } else if (status.equals("converting")) {
                reply(exchange, "{\"status\":\"converting\"}");
            } else {
                reply(exchange, "{\"status\":\"converted\",\"download_url\":\"/" + id + ".xlsx\"}");
            }
        } else {
            file(exchange, name);
        }
    }

    private void convert(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/convert/".length());
        String task = query(exchange, "task");
        if (name.equals("init")) {
            String type = query(exchange, "type");
            if (extension(type) == null) {
                reply(exchange, "{\"status\":\"0\"}");
                return;
            }
            String id = String.valueOf(nextId.getAndIncrement());
            taskTypes.put(id, type);
            reply(exchange, "{\"status\":\"1\",\"task\":" + id + "}");
        } else if (name.equals("upload") && exchange.getRequestMethod().equals("POST")) {
            byte[] data = fileData(exchange);
            if (task == null || !taskTypes.containsKey(task) || data == null || data.length == 0) {
                reply(exchange, "{\"status\":\"0\"}");
                return;
            }
            uploads.put(task, data);
            reply(exchange, "{\"status\":\"1\"}");
        } else if (name.equals("start")) {
            String type = task == null ? null : taskTypes.get(task);
            byte[] data = task == null ? null : uploads.get(task);
            try {
                if (type == null || data == null) {
                    throw new IOException("no such task, or nothing uploaded");
                }
                String result = task + "." + extension(type);
                results.put(result, convert(type, data));
                reply(exchange, "{\"status\":\"converted\",\"download_url\":\"" + result + "\"}");
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, "{\"status\":\"failed\"}");
            }
        } else {
            file(exchange, name);
        }
    }

    private static String extension(String type) {
        for (String[] t : TYPES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return null;
    }

    private static byte[] convert(String type, byte[] data) throws Exception {
        switch (type) {
            case "pdf-to-ppt": return pdfToPptx(data);
            case "pdf-to-word": return pdfToDocx(data);
            case "pdf-to-image": return pdfToZip(data);
            case "ppt-to-pdf": return pptxToPdf(data);
            case "word-to-pdf": return docxToPdf(data);
            case "excel-to-pdf": return xlsxToPdf(data);
            default: return imageToPdf(data);
        }
    }

    // ---- conversions ----

    /** Each page's text lines, in order (blank lines dropped). */
    private static List<List<String>> pageLines(PDDocument document) throws IOException {
        List<List<String>> pages = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        for (int i = 1; i <= document.getNumberOfPages(); i++) {
            stripper.setStartPage(i);
            stripper.setEndPage(i);
            List<String> lines = new ArrayList<>();
            for (String line : stripper.getText(document).split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            pages.add(lines);
        }
        return pages;
    }

    static byte[] pdfToXlsx(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf); XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet("Sheet1");
            int rowIndex = 0;
            for (List<String> page : pageLines(document)) {
                for (String line : page) {
                    Row row = sheet.createRow(rowIndex++);
                    String[] cells = line.trim().split("\\s{2,}|\\t+");
                    for (int c = 0; c < cells.length; c++) {
                        row.createCell(c).setCellValue(cells[c].trim());
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();
        }
    }

    static byte[] pdfToDocx(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf); XWPFDocument docx = new XWPFDocument()) {
            for (List<String> page : pageLines(document)) {
                for (String line : page) {
                    docx.createParagraph().createRun().setText(line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            docx.write(out);
            return out.toByteArray();
        }
    }

    static byte[] pdfToPptx(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf); XMLSlideShow show = new XMLSlideShow()) {
            PDFRenderer renderer = new PDFRenderer(document);
            PDRectangle first = document.getPage(0).getMediaBox();
            show.setPageSize(new Dimension((int) first.getWidth(), (int) first.getHeight()));
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(renderer.renderImageWithDPI(i, 144), "png", png);
                XSLFPictureData picture = show.addPicture(png.toByteArray(), PictureData.PictureType.PNG);
                show.createSlide().createPicture(picture)
                        .setAnchor(new Rectangle(0, 0, show.getPageSize().width, show.getPageSize().height));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            show.write(out);
            return out.toByteArray();
        }
    }

    static byte[] pdfToZip(byte[] pdf) throws IOException {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    zip.putNextEntry(new ZipEntry("page-" + (i + 1) + ".jpg"));
                    ImageIO.write(renderer.renderImageWithDPI(i, 144, ImageType.RGB), "jpg", zip);
                    zip.closeEntry();
                }
            }
            return out.toByteArray();
        }
    }

    static byte[] docxToPdf(byte[] docx) throws IOException {
        try (XWPFDocument document = new XWPFDocument(new java.io.ByteArrayInputStream(docx))) {
            List<String> lines = new ArrayList<>();
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                lines.add(paragraph.getText());
            }
            return textPdf(lines);
        }
    }

    static byte[] xlsxToPdf(byte[] xlsx) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new java.io.ByteArrayInputStream(xlsx))) {
            DataFormatter formatter = new DataFormatter();
            List<String> lines = new ArrayList<>();
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    StringBuilder line = new StringBuilder();
                    for (Cell cell : row) {
                        if (line.length() > 0) {
                            line.append("  ");
                        }
                        line.append(formatter.formatCellValue(cell));
                    }
                    lines.add(line.toString());
                }
            }
            return textPdf(lines);
        }
    }

    static byte[] pptxToPdf(byte[] pptx) throws IOException {
        try (XMLSlideShow show = new XMLSlideShow(new java.io.ByteArrayInputStream(pptx)); PDDocument pdf = new PDDocument()) {
            Dimension size = show.getPageSize();
            for (XSLFSlide slide : show.getSlides()) {
                BufferedImage image = new BufferedImage(size.width * 2, size.height * 2, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.setPaint(java.awt.Color.WHITE);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.scale(2, 2);
                slide.draw(graphics);
                graphics.dispose();
                PDPage page = new PDPage(new PDRectangle(size.width, size.height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, size.width, size.height);
                }
            }
            return save(pdf);
        }
    }

    static byte[] imageToPdf(byte[] imageBytes) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            PDImageXObject image = PDImageXObject.createFromByteArray(pdf, imageBytes, "image");
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.drawImage(image, 0, 0, image.getWidth(), image.getHeight());
            }
            return save(pdf);
        }
    }

    /** A PDF of text lines (Helvetica 12, A4, long lines wrapped, 50 lines a page). */
    private static byte[] textPdf(List<String> lines) throws IOException {
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            StringBuilder encodable = new StringBuilder();
            for (char c : line.replace('\t', ' ').toCharArray()) {
                try {
                    font.encode(String.valueOf(c));
                    encodable.append(c);
                } catch (IllegalArgumentException e) {
                    encodable.append('?');
                }
            }
            String text = encodable.toString();
            do {
                wrapped.add(text.substring(0, Math.min(90, text.length())));
                text = text.substring(Math.min(90, text.length()));
            } while (!text.isEmpty());
        }
        try (PDDocument pdf = new PDDocument()) {
            for (int start = 0; start < wrapped.size() || start == 0; start += 50) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(font, 12);
                    content.setLeading(15);
                    content.newLineAtOffset(50, PDRectangle.A4.getHeight() - 60);
                    for (String line : wrapped.subList(start, Math.min(start + 50, wrapped.size()))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            return save(pdf);
        }
    }

    private static byte[] save(PDDocument pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.save(out);
        return out.toByteArray();
    }

    // ---- HTTP ----

    /** The bytes of the multipart part named Filedata, or null. */
    private static byte[] fileData(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so the part's text gives back its bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"Filedata\"")) {
                continue;
            }
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return java.net.URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        byte[] data = results.get(name);
        if (data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static boolean startsWith(byte[] data, String prefix) {
        return new String(data, 0, Math.min(data.length, prefix.length()), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
