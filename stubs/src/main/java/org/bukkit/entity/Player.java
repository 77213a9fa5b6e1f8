// Stand-in of the Bukkit API (no registry here serves it): the members SteveGPT and bStats call, with the stand-in server's own bodies.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void updateInventory();
}
