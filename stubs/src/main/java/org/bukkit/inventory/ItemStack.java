// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public Material getType() {
        return type;
    }

    // A copy, as Bukkit hands out: changes count once set back with setItemMeta
    public ItemMeta getItemMeta() {
        return ((Meta) meta).clone();
    }

    /**
     * Always true here; Bukkit returns false when the meta does not suit the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).clone();
        return true;
    }

    private static class Meta implements ItemMeta, Cloneable {
        private String displayName;
        private List<String> lore;

        public void setDisplayName(String name) {
            displayName = name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        protected Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static class Skull extends Meta implements SkullMeta {
        // Set by plug-ins through reflection to give the head a texture
        private Object profile;
        private OfflinePlayer owner;

        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
