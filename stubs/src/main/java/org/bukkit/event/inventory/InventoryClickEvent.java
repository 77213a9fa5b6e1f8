// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final HumanEntity whoClicked;
    private final InventoryView view;
    private final int slot;
    private final ClickType click;
    private boolean cancelled;

    // A click on a slot of the view's top inventory
    public InventoryClickEvent(HumanEntity whoClicked, InventoryView view, int slot, ClickType click) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.slot = slot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /**
     * Always the top inventory; Bukkit gives the clicked one, or null outside.
     */
    public Inventory getClickedInventory() {
        return view.getTopInventory();
    }

    public ItemStack getCurrentItem() {
        return view.getTopInventory().getItem(slot);
    }

    public InventoryView getView() {
        return view;
    }

    public ClickType getClick() {
        return click;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
