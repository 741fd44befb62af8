/*
 * Entry point of the Bukkit plugin. On enable it checks the server's Minecraft version, writes the
 * default config and messages.yml, builds the message, inventory and group managers, then wires
 * the listener and both commands to the shared inventory manager. On disable it cleans up groups
 * and saves the config. Two helpers load and save any YAML file in the data folder by name.
 */
package me.ug88.inventorysync;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class InventorySync extends JavaPlugin {
    private InventoryManager inventoryManager;
    private MessageManager messageManager;
    private GroupManager groupManager;
    
    @Override
    public void onEnable() {
        String serverVersion = Bukkit.getVersion();
        
        if (!isSupportedVersion(serverVersion)) {
            getLogger().warning("InventorySync does not support your server version: " + serverVersion);
            getLogger().warning("Supported versions: 1.18.x, 1.19.x, 1.20.x");
            getLogger().warning("Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            // Returning here keeps the managers, listener and commands from being created once the
            // plugin has been disabled.
            return;
        }
        
        saveDefaultConfig();
        // With false, an existing messages.yml is kept and not overwritten.
        saveResource("messages.yml", false);
        

        messageManager = new MessageManager(this);
        

        // Must be built before the listener and commands below, since they get this reference
        // directly and would otherwise hold null.
        inventoryManager = new InventoryManager(this);
        

        groupManager = new GroupManager(this);
        

        getServer().getPluginManager().registerEvents(new PlayerListener(this, inventoryManager), this);
        

        InvSyncCommand invSyncCommand = new InvSyncCommand(this, inventoryManager);
        getCommand("invsync").setExecutor(invSyncCommand);
        getCommand("invsync").setTabCompleter(invSyncCommand);
        

        AdminCommand adminCommand = new AdminCommand(this, inventoryManager);
        getCommand("invsyncadmin").setExecutor(adminCommand);
        getCommand("invsyncadmin").setTabCompleter(adminCommand);
        
        getLogger().info("InventorySync by ExampleAuthor has been enabled!");
    }
    
    @Override
    public void onDisable() {
        try {
            // The null check covers the case where onEnable returned early after the version
            // check, leaving groupManager unset.
            if (groupManager != null) {
                groupManager.cleanup();
            }
            saveConfig();
            getLogger().info("InventorySync has been disabled!");
        } catch (Exception e) {
            getLogger().severe("Error while disabling InventorySync: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public InventoryManager getInventoryManager() {
        return inventoryManager;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public GroupManager getGroupManager() {
        return groupManager;
    }
    
    public FileConfiguration getConfigManager(String fileName) {
        // The file is reloaded from disk on every call and not cached, so later calls see what
        // saveConfigManager wrote.
        File configFile = new File(getDataFolder(), fileName);
        return YamlConfiguration.loadConfiguration(configFile);
    }
    
    public void saveConfigManager(FileConfiguration config, String fileName) {
        try {
            File configFile = new File(getDataFolder(), fileName);
            config.save(configFile);
        } catch (Exception e) {
            getLogger().severe("Could not save " + fileName + ": " + e.getMessage());
        }
    }
    
    private boolean isSupportedVersion(String serverVersion) {
        // A version string such as "git-Paper-196 (MC: 1.20.4)" splits into two parts, leaving
        // "1.20.4)" to clean below.
        String[] parts = serverVersion.split("\\(MC: ");
        if (parts.length < 2) return false;
        
        String minecraftVersion = parts[1].replace(")", "").trim();

        // Prefix matching accepts every patch release, so "1.20.4" and "1.18" both pass.
        return minecraftVersion.startsWith("1.18") || 
               minecraftVersion.startsWith("1.19") || 
               minecraftVersion.startsWith("1.20");
    }
}
