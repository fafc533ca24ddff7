// Stand-in for the member API server: reads its data files (members, stations, version info,
// campaigns, links, barcodes, service settings) from the class path under stubdata/.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * One data file read as a JSON object. The system property stub.api.data may name a directory;
 * a file of the same name found there is read instead of the one on the class path, so a test can
 * start the server with other data.
 */
final class StubData {
    /** Directory whose files replace the built-in data files of the same name. */
    static final String DATA_PROPERTY = "stub.api.data";

    private StubData() {
    }

    static Map<String, Object> read(String name) {
        String dir = System.getProperty(DATA_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            Path file = Paths.get(dir, name);
            if (Files.isRegularFile(file)) {
                try {
                    return Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException("cannot read " + file, e);
                }
            }
        }
        String resource = "stubdata/" + name;
        try (InputStream in = StubData.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing data file " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return Json.parseObject(out.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + resource, e);
        }
    }
}
