// Stand-in for the Paper API, not part of the plug-in: an item type by name and an amount.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemStack {
    private final String type;
    private final int amount;

    public ItemStack(String type, int amount) {
        this.type = type.toUpperCase();
        this.amount = amount;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        if (!(map.get("type") instanceof String type)) {
            throw new IllegalArgumentException("Item without a type: " + map);
        }
        return new ItemStack(type, map.get("amount") instanceof Number amount ? amount.intValue() : 1);
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
