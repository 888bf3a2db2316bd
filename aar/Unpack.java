/*
 * Unzips each AAR, in the order rank gives, into a numbered folder, copies the classes of every
 * jar found inside into one shared classes folder, and records its manifest package and res
 * folder. fixValues rewrites each AAR's values XML against a set of enum and flag attr names that
 * carries over from earlier AARs, so the sort order decides which AAR keeps a definition. Both
 * argument files are written once, after the last AAR.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks each AAR of target/aars into target/unpacked/NN-name, puts the classes of its classes.jar and
 * libs/*.jar into target/classes, and writes the aapt arguments: target/unpacked/res-dirs (-S, in the order
 * aapt v1 needs: AndroidX and the others first, com.android.support last) and target/unpacked/packages.
 * aapt v1 rejects two things in these AARs, fixed in the unpacked copies: {@code <id name=..>} and an
 * enum/flag attr that an earlier AAR already defines (the first definition is kept).
 */
public class Unpack {
    /**
     * Keeps the quotes of the name, so <id name="x" /> becomes <item type="id" name="x"/>.
     */
    private static final Pattern ID = Pattern.compile("<id name=(\"[^\"]*\")\\s*/>");
    /**
     * Group 1 is the name and group 2 the body; the lookbehind skips self-closing references, and
     * the lazy DOTALL body ends at the first </attr>.
     */
    private static final Pattern ATTR =
            Pattern.compile("<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*(?<!/)>(.*?)</attr>", Pattern.DOTALL);
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws IOException {
        Path target = Path.of(args[0]);
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("unpacked");
        List<Path> aars = new ArrayList<>();
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            files.forEach(aars::add);
        }
        // Puts every com.android.support AAR after the rest, each group in name order.
        aars.sort((a, b) -> rank(a).compareTo(rank(b)));
        Set<String> defined = new HashSet<>();
        StringBuilder resDirs = new StringBuilder();
        StringBuilder packages = new StringBuilder();
        int n = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // For example the first AAR, core.aar, unpacks into 00-core.
            Path dir = unpacked.resolve(String.format("%02d-%s", n++, name));
            unzip(Files.newInputStream(aar), dir);
            try (Stream<Path> jars = Files.walk(dir)) {
                // The cast to Iterable lets the loop throw the IOException of unzip, which a
                // forEach lambda could not; a class already in classes is overwritten by the later
                // jar.
                for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                    unzip(Files.newInputStream(jar), classes);
                }
            }
            // Fails when an AAR has no manifest; only the first package attribute counts.
            Matcher pkg = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (pkg.find()) {
                packages.append(packages.length() > 0 ? ":" : "").append(pkg.group(1));
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixValues(res, defined);
                resDirs.append(" -S ").append(res.toAbsolutePath());
            }
        }
        // Each entry starts with a space, which trim removes from the first.
        Files.writeString(unpacked.resolve("res-dirs"), resDirs.toString().trim());
        Files.writeString(unpacked.resolve("packages"), packages.toString());
    }

    private static String rank(Path aar) {
        String name = aar.getFileName().toString();
        return (name.startsWith("com.android.support") ? "1" : "0") + name;
    }

    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dest.resolve(entry.getName()).normalize();
                // Skips entries whose normalized path leaves dest, directories, which
                // createDirectories makes as needed, and META-INF entries such as jar signatures.
                if (!out.startsWith(dest) || entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void fixValues(Path res, Set<String> defined) throws IOException {
        List<Path> values = new ArrayList<>();
        try (Stream<Path> files = Files.walk(res)) {
            files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).sorted().forEach(values::add);
        }
        // Names this AAR defines wait until all its files are done, so an attr defined in both
        // values and values-v21 of one AAR keeps both.
        Set<String> here = new HashSet<>();
        for (Path file : values) {
            String xml = ID.matcher(Files.readString(file)).replaceAll("<item type=\"id\" name=$1/>");
            Matcher attr = ATTR.matcher(xml);
            StringBuilder out = new StringBuilder();
            while (attr.find()) {
                String name = attr.group(1);
                String replacement = attr.group();
                if (attr.group(2).contains("<enum") || attr.group(2).contains("<flag")) {
                    if (defined.contains(name)) {
                        String before = xml.substring(0, attr.start());
                        // Inside a declare-styleable a duplicate becomes a reference <attr
                        // name="x"/>; at top level it is removed.
                        boolean inStyleable = before.lastIndexOf("<declare-styleable") > before.lastIndexOf("</declare-styleable>");
                        replacement = inStyleable ? "<attr name=\"" + name + "\"/>" : "";
                    } else {
                        here.add(name);
                    }
                }
                // quoteReplacement keeps a $ or backslash in the XML literal.
                attr.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            attr.appendTail(out);
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        }
        defined.addAll(here);
    }
}
