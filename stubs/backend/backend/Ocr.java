// Part of the backend stand-in (see Backend), written for this project: recognition through tesseract.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognition for the ID-card, bank-card and business-licence routes: Debian's tesseract (packages tesseract-ocr and
 * tesseract-ocr-chi-sim) reads the uploaded image, and each field is read by the label printed before it.
 */
final class Ocr {

    private Ocr() {
    }

    /** The image's text, one entry per line without blanks (tesseract spaces Chinese characters apart); empty when
     *  nothing can be read. */
    static List<String> lines(byte[] image) {
        File f = null;
        try {
            f = File.createTempFile("ocr", ".img");
            Files.write(f.toPath(), image);
            Process p = new ProcessBuilder("tesseract", f.getPath(), "stdout", "-l", "chi_sim")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                line = line.replaceAll("\\s", "");
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            return lines;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("tesseract cannot be run (packages tesseract-ocr, tesseract-ocr-chi-sim)", e);
        } finally {
            if (f != null) {
                f.delete();
            }
        }
    }

    /** The text after label on its line, up to the first of the next labels on that line; null when not found. */
    static String field(List<String> lines, String label, String... next) {
        for (String line : lines) {
            int i = line.indexOf(label);
            if (i < 0) {
                continue;
            }
            String value = line.substring(i + label.length());
            for (String n : next) {
                int j = value.indexOf(n);
                value = j < 0 ? value : value.substring(0, j);
            }
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /** The first match of regex in any line, or null. */
    static String find(List<String> lines, String regex) {
        Pattern p = Pattern.compile(regex);
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                return m.group();
            }
        }
        return null;
    }

    /** A printed date ("1990年1月1日", "2015.01.01") as yyyyMMdd; null when text holds none. */
    static String date(String text) {
        Matcher m = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})").matcher(text == null ? "" : text);
        return m.find() ? String.format("%s%02d%02d", m.group(1), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))) : null;
    }
}
