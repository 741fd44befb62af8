package me.ug88.inventorysync;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Texts from the data folder's messages.yml, written in '&' colour codes. A key that the file lacks
 * gives a text that names it.
 */
public class MessageManager {
    private final InventorySync plugin;
    private FileConfiguration messages;

    public MessageManager(InventorySync plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        messages = plugin.getConfigManager("messages.yml");
    }

    /**
     * The raw text, '&' codes untouched, so that callers can fill its placeholders first.
     */
    public String getMessageString(String key) {
        return messages.getString(key, "Missing message: " + key);
    }

    public Component getMessage(String key) {
        return LegacyComponentSerializer.legacyAmpersand()
            .deserialize(messages.getString("prefix", "") + getMessageString(key));
    }

    public Component getMessageNoPrefix(String key) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(getMessageString(key));
    }
}
