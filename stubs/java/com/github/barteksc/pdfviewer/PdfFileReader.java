/*
 * Part of the stand-in for the AndroidPdfViewer library (PDF renderer): the page count, the size
 * of the first page, the table of contents (outlines) and the meta data (document information)
 * read from the PDF file itself, for where pdfium's native code does not load. Objects packed in
 * Flate object streams are read too; encrypted files are not.
 */
package com.github.barteksc.pdfviewer;

import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

final class PdfFileReader {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern DEST = Pattern.compile("/(?:Dest|D|A)(?![a-zA-Z])\\s*\\[?\\s*(\\d+)\\s+\\d+\\s+R");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

    final int pageCount;
    final float pageWidth;
    final float pageHeight;
    final List<PdfDocument.Bookmark> tableOfContents;
    final PdfDocument.Meta meta;

    PdfFileReader(int pageCount, float pageWidth, float pageHeight, List<PdfDocument.Bookmark> tableOfContents, PdfDocument.Meta meta) {
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.tableOfContents = tableOfContents != null ? tableOfContents : new ArrayList<PdfDocument.Bookmark>();
        this.meta = meta;
    }

    static PdfFileReader read(File file) throws IOException, ReflectiveOperationException {
        String text = new String(readAll(new FileInputStream(file)), LATIN1);
        if (!text.startsWith("%PDF-"))
            throw new IOException("not a PDF file: " + file);

        Map<Integer, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(text);
        List<int[]> spans = new ArrayList<>();
        while (m.find())
            spans.add(new int[] { Integer.parseInt(m.group(1)), m.end() });
        for (int[] span : spans) {
            int end = text.indexOf("endobj", span[1]);
            // A later copy of an object (an incremental update) replaces the earlier one.
            objects.put(span[0], text.substring(span[1], end < 0 ? text.length() : end));
        }
        for (String body : new ArrayList<>(objects.values())) {
            if (body.contains("/ObjStm"))
                unpackObjectStream(body, objects);
        }

        String root = objects.get(lastRef(text, "/Root"));
        List<Integer> pages = new ArrayList<>();
        if (root != null)
            collectPages(objects, ref(root, "/Pages"), pages, new HashSet<Integer>());
        int pageCount = pages.size();
        if (pageCount == 0) {
            Matcher p = PAGE.matcher(text);
            while (p.find())
                pageCount++;
        }

        float width = 0;
        float height = 0;
        Matcher box = MEDIA_BOX.matcher(pages.isEmpty() || objects.get(pages.get(0)) == null ? text : objects.get(pages.get(0)));
        if (box.find() || (box = MEDIA_BOX.matcher(text)).find()) {
            width = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            height = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }

        List<PdfDocument.Bookmark> toc = new ArrayList<>();
        if (root != null) {
            String outlines = objects.get(ref(root, "/Outlines"));
            if (outlines != null)
                collectBookmarks(objects, ref(outlines, "/First"), pages, toc, new HashSet<Integer>());
        }

        PdfDocument.Meta meta = new PdfDocument.Meta();
        String info = objects.get(lastRef(text, "/Info"));
        if (info != null) {
            String[] keys = { "Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate" };
            String[] fields = { "title", "author", "subject", "keywords", "creator", "producer", "creationDate", "modDate" };
            for (int i = 0; i < keys.length; i++)
                set(meta, fields[i], string(objects, info, "/" + keys[i]));
        }
        return new PdfFileReader(pageCount, width, height, toc, meta);
    }

    private static void collectPages(Map<Integer, String> objects, Integer node, List<Integer> pages, Set<Integer> seen) {
        if (node == null || !seen.add(node) || objects.get(node) == null)
            return;
        String body = objects.get(node);
        int kids = body.indexOf("/Kids");
        if (kids < 0) {
            pages.add(node);
            return;
        }
        int close = body.indexOf(']', kids);
        Matcher m = REF.matcher(body.substring(kids, close < 0 ? body.length() : close));
        while (m.find())
            collectPages(objects, Integer.parseInt(m.group(1)), pages, seen);
    }

    private static void collectBookmarks(Map<Integer, String> objects, Integer item, List<Integer> pages,
                                         List<PdfDocument.Bookmark> out, Set<Integer> seen) throws ReflectiveOperationException {
        while (item != null && seen.add(item) && objects.get(item) != null) {
            String body = objects.get(item);
            PdfDocument.Bookmark b = new PdfDocument.Bookmark();
            set(b, "title", string(objects, body, "/Title"));
            Integer target = destinationPage(objects, body, 0);
            Field pageIdx = PdfDocument.Bookmark.class.getDeclaredField("pageIdx");
            pageIdx.setAccessible(true);
            pageIdx.setLong(b, target != null && pages.contains(target) ? pages.indexOf(target) : 0);
            collectBookmarks(objects, ref(body, "/First"), pages, b.getChildren(), seen);
            out.add(b);
            item = ref(body, "/Next");
        }
    }

    /** The page object that /Dest, or the /D of a GoTo action, points at, directly or through an object. */
    private static Integer destinationPage(Map<Integer, String> objects, String body, int depth) {
        if (body == null || depth > 3)
            return null;
        Matcher d = DEST.matcher(body);
        while (d.find()) {
            int n = Integer.parseInt(d.group(1));
            String target = objects.get(n);
            if (target == null)
                continue;
            if (PAGE.matcher(target).find())
                return n;
            Integer inner = destinationPage(objects, target.trim().startsWith("[") ? "/D" + target : target, depth + 1);
            if (inner != null)
                return inner;
        }
        return null;
    }

    private static Integer ref(String body, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "(?![a-zA-Z])\\s*(\\d+)\\s+\\d+\\s+R").matcher(body);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private static Integer lastRef(String text, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s*(\\d+)\\s+\\d+\\s+R").matcher(text);
        Integer found = null;
        while (m.find())
            found = Integer.valueOf(m.group(1));
        return found;
    }

    /** A string value: literal "(...)", hex "<...>", or a reference to an object holding one. */
    private static String string(Map<Integer, String> objects, String body, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "(?![a-zA-Z])\\s*").matcher(body);
        if (!m.find())
            return null;
        String rest = body.substring(m.end());
        Matcher r = Pattern.compile("^(\\d+)\\s+\\d+\\s+R").matcher(rest);
        if (r.find()) {
            rest = objects.get(Integer.parseInt(r.group(1)));
            if (rest == null)
                return null;
            rest = rest.trim();
        }
        byte[] raw;
        if (rest.startsWith("(")) {
            raw = literal(rest);
        } else if (rest.startsWith("<") && !rest.startsWith("<<")) {
            String hex = rest.substring(1, Math.max(1, rest.indexOf('>'))).replaceAll("\\s", "");
            if (hex.length() % 2 == 1)
                hex += "0";
            raw = new byte[hex.length() / 2];
            for (int i = 0; i < raw.length; i++)
                raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        } else {
            return null;
        }
        if (raw.length >= 2 && (raw[0] & 0xFF) == 0xFE && (raw[1] & 0xFF) == 0xFF)
            return new String(raw, 2, raw.length - 2, Charset.forName("UTF-16BE"));
        return new String(raw, LATIN1);
    }

    private static byte[] literal(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n >= '0' && n <= '7') {
                    int end = i;
                    while (end < s.length() && end < i + 3 && s.charAt(end) >= '0' && s.charAt(end) <= '7')
                        end++;
                    out.write(Integer.parseInt(s.substring(i, end), 8));
                    i = end - 1;
                } else if (n == 'n') {
                    out.write('\n');
                } else if (n == 'r') {
                    out.write('\r');
                } else if (n == 't') {
                    out.write('\t');
                } else if (n == 'b') {
                    out.write('\b');
                } else if (n == 'f') {
                    out.write('\f');
                } else if (n != '\r' && n != '\n') {
                    out.write(n);
                }
                continue;
            }
            if (c == '(' && depth++ == 0)
                continue;
            if (c == ')' && --depth == 0)
                break;
            out.write(c);
        }
        return out.toByteArray();
    }

    /** Adds the objects packed in a Flate-compressed object stream to the map. */
    private static void unpackObjectStream(String body, Map<Integer, String> objects) {
        try {
            Matcher n = Pattern.compile("/N\\s+(\\d+)").matcher(body);
            Matcher first = Pattern.compile("/First\\s+(\\d+)").matcher(body);
            int start = body.indexOf("stream");
            if (!body.contains("/FlateDecode") || !n.find() || !first.find() || start < 0)
                return;
            start += "stream".length();
            if (body.charAt(start) == '\r')
                start++;
            if (body.charAt(start) == '\n')
                start++;
            int end = body.lastIndexOf("endstream");
            Inflater inflater = new Inflater();
            inflater.setInput(body.substring(start, end < 0 ? body.length() : end).getBytes(LATIN1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int len = inflater.inflate(buf);
                if (len == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buf, 0, len);
            }
            inflater.end();
            String data = new String(out.toByteArray(), LATIN1);
            int firstOffset = Integer.parseInt(first.group(1));
            String[] header = data.substring(0, Math.min(firstOffset, data.length())).trim().split("\\s+");
            int count = Math.min(Integer.parseInt(n.group(1)), header.length / 2);
            for (int i = 0; i < count; i++) {
                int from = firstOffset + Integer.parseInt(header[2 * i + 1]);
                int to = i + 1 < count ? firstOffset + Integer.parseInt(header[2 * i + 3]) : data.length();
                Integer number = Integer.valueOf(header[2 * i]);
                if (!objects.containsKey(number) && from <= to && to <= data.length())
                    objects.put(number, data.substring(from, to));
            }
        } catch (Exception ignored) {
            // A stream that cannot be read leaves its objects out.
        }
    }

    private static void set(Object target, String field, String value) throws ReflectiveOperationException {
        if (value == null)
            return;
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
