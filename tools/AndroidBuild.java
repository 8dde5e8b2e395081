/*
 * Prepares Android classes, a merged manifest and linked resources for the Maven build by driving
 * the aapt2 command-line tool. main unpacks every AAR found under target/aars/main and then
 * target/aars/test. It copies their jars into the matching class output, gathers their manifests,
 * and compiles their resources into archives. It then compiles the app's own resources, merges the
 * manifests, links everything and checks the pinned ids. Last, it sorts the generated R classes
 * into main or test sources and writes the Robolectric properties, which point at the merged
 * manifest and linked archive.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

/**
 * The Android part of the Maven build (run from maven-antrun in generate-sources):
 * puts each AAR's classes on the class path,
 * merges the manifests, links the resources with aapt2 (ids of src/main/stable-ids.txt kept and checked),
 * writes R for the app and every library package, and Robolectric's test_config.properties.
 * Argument: framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Used three ways: to replace ${applicationId} in the merged manifest, as the custom package
     * for Robolectric, and to locate the app's R.java for the id check.
     */
    static final String APP_ID = "pro.lornefen.app";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Absolute, so that the paths handed to aapt2 and written into the properties file still
     * resolve from any working directory.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        Path framework = Paths.get(args[0]);

        List<Path> flats = new ArrayList<>();
        List<Element> libManifests = new ArrayList<>();
        Map<String, Boolean> packages = new TreeMap<>(); // package -> test only
        for (String scope : List.of("main", "test")) {
            Path dir = TARGET.resolve("aars/" + scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = TARGET.resolve(scope.equals("main") ? "classes" : "test-classes");
            List<Path> aars;
            // Sorted, so AARs are unpacked and linked in the same order on every run.
            try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = TARGET.resolve("aar-unpacked/" + name);
                // The .done marker makes unpacking happen once per AAR. If the class output lacks
                // this AAR's own marker, only its jars are copied again.
                if (!Files.exists(out.resolve(".done"))) {
                    unzip(aar, out);
                    dropNewerFrameworkAttrs(out.resolve("res/values/values.xml"));
                    for (Path jar : jarsIn(out)) unzip(jar, classes);
                    Files.createFile(out.resolve(".done"));
                } else if (!Files.exists(classes.resolve(".aar-" + name))) {
                    for (Path jar : jarsIn(out)) unzip(jar, classes);
                }
                // Needed because an AAR without jars leaves the class directory uncreated before
                // its marker is written.
                Files.createDirectories(classes);
                Files.writeString(classes.resolve(".aar-" + name), "");
                Element manifest = parse(out.resolve("AndroidManifest.xml")).getDocumentElement();
                libManifests.add(manifest);
                Path rTxt = out.resolve("R.txt");
                if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                    // Only AARs with a non-empty R.txt get an R class. The merge keeps a package
                    // test-only just while every AAR naming it is in test scope. For example, main
                    // gives false and test gives true, so false && true stays false and the
                    // package goes to main sources.
                    packages.merge(manifest.getAttribute("package"), scope.equals("test"), (a, b) -> a && b);
                }
                Path res = out.resolve("res");
                if (Files.isDirectory(res) && hasFiles(res)) {
                    Path flat = TARGET.resolve("aar-flat/" + name + ".zip");
                    // A compiled archive that already exists is reused and never rebuilt.
                    if (!Files.exists(flat)) {
                        Files.createDirectories(flat.getParent());
                        run("aapt2", "compile", "--dir", res.toString(), "-o", flat.toString());
                    }
                    flats.add(flat);
                }
            }
        }
        // The app's package gets its R from the manifest package, so it is not also listed under
        // --extra-packages.
        packages.remove(APP_ID);

        Path appFlat = TARGET.resolve("app-res.zip");
        // App resources are compiled on every run and added after all library archives, so in
        // aapt2's -R overlay order the app's definitions win on conflicts.
        run("aapt2", "compile", "--dir", "src/main/res", "-o", appFlat.toString());
        flats.add(appFlat);

        Path merged = TARGET.resolve("AndroidManifest.xml");
        mergeManifests(Paths.get("src/main/AndroidManifest.xml"), libManifests, merged);

        Path rTmp = TARGET.resolve("r-tmp");
        // Cleared first, so no R.java from an earlier link is moved along with the new ones.
        deleteTree(rTmp);
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "--auto-add-overlay", "--no-version-vectors",
                "--manifest", merged.toString(), "-I", framework.toString(),
                "--stable-ids", "src/main/stable-ids.txt", "--java", rTmp.toString(),
                "--extra-packages", String.join(":", packages.keySet()),
                "-o", TARGET.resolve("resources.ap_").toString()));
        for (Path f : flats) { link.add("-R"); link.add(f.toString()); }
        run(link.toArray(new String[0]));
        // Runs before any R file is moved, so a changed id stops the build while the generated
        // sources still hold the old R classes.
        checkStableIds(rTmp.resolve(APP_ID.replace('.', '/') + "/R.java"));

        Path rMain = TARGET.resolve("generated-sources/r");
        Path rTest = TARGET.resolve("generated-test-sources/r");
        deleteTree(rMain);
        deleteTree(rTest);
        List<Path> rFiles;
        try (Stream<Path> s = Files.walk(rTmp)) { rFiles = s.filter(p -> p.toString().endsWith("R.java")).toList(); }
        for (Path r : rFiles) {
            // The directory path gives the package; for example, r-tmp/com/example/R.java becomes
            // com.example.
            String pkg = rTmp.relativize(r.getParent()).toString().replace(File.separatorChar, '.');
            // Packages absent from the map, including the app's own, default to main sources.
            Path dest = (packages.getOrDefault(pkg, false) ? rTest : rMain).resolve(rTmp.relativize(r));
            Files.createDirectories(dest.getParent());
            Files.move(r, dest);
        }

        // Placed under test-classes so Robolectric finds it on the test class path.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\n"
                + "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_ID + "\n");
    }

    /** The API 29 framework that Debian ships lacks android:attr/lStar (API 31), which androidx.core's styleable names. */
    static void dropNewerFrameworkAttrs(Path values) throws IOException {
        if (!Files.exists(values)) return;
        String xml = Files.readString(values);
        // Only this exact self-closing form is removed, and the file is rewritten only when
        // something changed.
        String kept = xml.replace("<attr name=\"android:lStar\"/>", "");
        if (!kept.equals(xml)) Files.writeString(values, kept);
    }

    static void checkStableIds(Path rJava) throws IOException {
        // Collapsing whitespace lets the searches below match one-space text, such as "int
        // name=id;", regardless of how R.java is laid out.
        String r = Files.readString(rJava).replaceAll("\\s+", " ");
        for (String line : Files.readAllLines(Paths.get("src/main/stable-ids.txt"))) {
            if (line.isBlank()) continue;
            // Each line is expected as package:type/name = id. For "app:attr/foo = 0x7f010000",
            // this gives type "attr", name "foo" and id "0x7f010000". Dots in names become
            // underscores, as they do in R field names.
            String[] p = line.split("[:/=]");
            String type = p[1].trim(), name = p[2].trim().replace('.', '_'), id = p[3].trim();
            int cls = r.indexOf("public static final class " + type + " ");
            int at = r.indexOf(" int " + name + "=" + id + ";", cls);
            // The start of the next class marks the end of this type's body, so a match found in a
            // later class does not count.
            int next = r.indexOf("public static final class ", cls + 1);
            if (cls < 0 || at < 0 || (next >= 0 && at > next)) {
                throw new IllegalStateException("resource id changed or missing: " + line);
            }
        }
    }

    static void mergeManifests(Path app, List<Element> libs, Path out) throws Exception {
        Document doc = parse(app);
        Element root = doc.getDocumentElement();
        Element application = (Element) root.getElementsByTagName("application").item(0);
        Map<String, Element> seen = new HashMap<>();
        // Seeding with the app's own entries, keyed by tag and android:name, makes a library entry
        // with the same key merge into the app's entry rather than duplicate it.
        for (Element e : children(root)) seen.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        for (Element e : children(application)) seen.put(e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"), e);
        for (Element lib : libs) {
            for (Element e : children(lib)) {
                String tag = e.getTagName();
                // From each library, only children of application and the permission tags are
                // taken; every other top-level tag is dropped.
                if (tag.equals("application")) {
                    for (Element c : children(e)) addOnce(doc, application, c, seen);
                } else if (tag.equals("uses-permission") || tag.equals("permission")) {
                    addOnce(doc, root, e, seen);
                }
            }
        }
        stripTools(root);
        StringWriter sw = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
        Files.createDirectories(out.getParent());
        // The placeholder is replaced in the serialized text, so it is filled in wherever it
        // appears, attributes included.
        Files.writeString(out, sw.toString().replace("${applicationId}", APP_ID));
    }

    /** Adds [e] once by tag and name; a repeat (as androidx.startup's provider in several AARs) adds its meta-data. */
    static void addOnce(Document doc, Element parent, Element e, Map<String, Element> seen) {
        // Elements marked tools:node="remove" are never copied.
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) return;
        String key = e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name");
        // Elements without android:name are always appended and never recorded, so each copy of
        // them is kept.
        Element existing = e.getAttributeNS(ANDROID_NS, "name").isEmpty() ? null : seen.get(key);
        if (existing == null) {
            Element added = (Element) parent.appendChild(doc.importNode(e, true));
            if (!e.getAttributeNS(ANDROID_NS, "name").isEmpty()) seen.put(key, added);
            return;
        }
        Set<String> have = new HashSet<>();
        // Children are matched by tag and name, so an unnamed child is added only if the existing
        // element has no unnamed child with that tag.
        for (Element c : children(existing)) have.add(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"));
        for (Element c : children(e)) {
            if (have.add(c.getTagName() + "|" + c.getAttributeNS(ANDROID_NS, "name"))) existing.appendChild(doc.importNode(c, true));
        }
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Runs backwards because the attribute map is live and shrinks on each removal. The value
        // test also drops the xmlns declaration that binds the tools prefix.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue())) e.removeAttributeNode(a);
        }
        // children returns a copy, so removing nodes while looping over it does not skip any
        // siblings.
        for (Element c : children(e)) {
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) e.removeChild(c);
            else stripTools(c);
        }
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        // Only element nodes are kept; text and comment nodes between tags are dropped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element el) out.add(el);
        return out;
    }

    static Document parse(Path p) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, every getAttributeNS lookup on android and tools attributes
        // would come back empty.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(p.toFile());
    }

    static List<Path> jarsIn(Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        }
        return jars;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path to = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path lands outside dest are skipped.
                if (!to.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(to); continue; }
                Files.createDirectories(to.getParent());
                // Later jars overwrite files of the same path from earlier ones. The copy reads
                // only the current entry.
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is merged with stderr and read in full before waiting, so the process cannot
        // stall on a full pipe. It is shown only on failure.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            String c = String.join(" ", cmd);
            // The command is cut to 300 characters, since a link command carries one -R pair per
            // archive.
            throw new IllegalStateException(c.substring(0, Math.min(300, c.length())) + "...\n" + out);
        }
    }
}
