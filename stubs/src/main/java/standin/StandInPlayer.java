// Part of the stand-in server, not a server: a player driven by console lines.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer extends StandInSender implements Player {
    final Map<String, Boolean> permissions = new HashMap<>();
    final StandInInventory inventory = new StandInInventory();
    private final StandInServer server;
    private final UUID id;
    boolean op;
    boolean online;
    private int level;
    private float exp;

    StandInPlayer(StandInServer server, String name) {
        super(server.out, name);
        this.server = server;
        // The id an offline-mode server gives, so a player keeps it from one start to the next.
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A permission set by a perm line wins; else an op holds all, others those that default to true. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op || server.grantsByDefault(permission));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    /** The inv line: each non-empty slot with material and amount, then level and exp. */
    String describe() {
        StringJoiner items = new StringJoiner(", ").setEmptyValue("empty");
        for (int slot = 0; slot < StandInInventory.SIZE; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                items.add(slot + ": " + item.getType() + " x" + item.getAmount());
            }
        }
        return "[inv " + getName() + "] " + items + "; level " + level + ", exp " + exp;
    }
}
