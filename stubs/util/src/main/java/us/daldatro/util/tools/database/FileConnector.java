// Stand-in for the maker's us.daldatro.util module: written for DynamicCF from its callers.
package us.daldatro.util.tools.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps the objects of one type as a JSON array in the file {@code <dir>/<name>.json}. Each object
 * is stored under a key field and its value, and found again by them.
 */
public class FileConnector {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<?> type;
    private final Path file;

    public FileConnector(String name, Class<?> type, String dir) {
        this.type = type;
        this.file = Path.of(dir, name + ".json");
    }

    /** The per-user app data folder: %APPDATA%\appName on Windows, else ~/.local/share/appName. */
    public static String getAppDataDir(String appName) {
        String base = System.getenv("APPDATA");
        if (base == null) {
            base = Path.of(System.getProperty("user.home"), ".local", "share").toString();
        }
        return Path.of(base, appName).toString();
    }

    /** The object of this connector's type stored under key = value, or null. */
    public Object getObject(String key, String value) {
        try {
            return getObject(key, value, type);
        } catch (IllegalAccessException | IOException e) {
            return null;
        }
    }

    public synchronized Object getObject(String key, String value, Class<?> type)
            throws IllegalAccessException, IOException {
        for (JsonNode node : read()) {
            if (value.equals(node.path(key).asText(null))) {
                return MAPPER.treeToValue(node, type);
            }
        }
        return null;
    }

    /** Stores the object under key = value, replacing what was stored there before. */
    public synchronized void saveData(Object o, String key, String value)
            throws IOException, IllegalAccessException {
        ArrayNode all = read();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (value.equals(all.get(i).path(key).asText(null))) {
                all.remove(i);
            }
        }
        ObjectNode node = MAPPER.valueToTree(o);
        node.put(key, value);
        all.add(node);
        Files.createDirectories(file.getParent());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), all);
    }

    private ArrayNode read() throws IOException {
        return Files.exists(file) ? (ArrayNode) MAPPER.readTree(file.toFile()) : MAPPER.createArrayNode();
    }
}
