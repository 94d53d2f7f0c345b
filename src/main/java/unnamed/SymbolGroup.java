package unnamed;

import net.syronix.metatrader5.types.SymbolRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A folder of symbols on the add-symbol screen. */
public class SymbolGroup {
    public final String name;
    public final List<SymbolRecord> symbols = new ArrayList<>();

    public SymbolGroup(String name) {
        this.name = name;
    }

    public void add(SymbolRecord symbol) {
        symbols.add(symbol);
    }

    /** The records grouped by their folder, the folders in the order they first come. */
    public static List<SymbolGroup> fromRecords(List<SymbolRecord> records) {
        Map<String, SymbolGroup> groups = new LinkedHashMap<>();
        for (SymbolRecord record : records) {
            SymbolGroup group = groups.get(record.path);
            if (group == null) {
                group = new SymbolGroup(record.path);
                groups.put(record.path, group);
            }
            group.add(record);
        }
        return new ArrayList<>(groups.values());
    }
}
