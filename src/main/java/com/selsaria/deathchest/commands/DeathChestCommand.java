/*
 * Handles /deathchest for senders with deathchest.admin. A reload rereads the config,
 * reinitialises Messages from it and then has the manager reload, and removeall calls the
 * manager's removeAll. Any other first word, or none, sends the usage message with the label as
 * typed. Tab completion offers only the subcommands that start with the first argument.
 */
package com.selsaria.deathchest.commands;

import com.selsaria.deathchest.DeathChest;
import com.selsaria.deathchest.managers.DeathChestManager;
import com.selsaria.deathchest.utils.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /deathchest reload|removeall, for holders of deathchest.admin. */
public class DeathChestCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "deathchest.admin";
    private static final List<String> SUBCOMMANDS = List.of("reload", "removeall");

    private final DeathChest plugin;
    private final DeathChestManager manager;

    public DeathChestCommand(DeathChest plugin, DeathChestManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(PERMISSION)) {
            Messages.send(sender, "no-permission");
            return true;
        }
        // With no argument the empty string falls to the usage branch; lowercasing with ROOT lets
        // REMOVEALL or Reload match as well.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // Messages and holograms take the new config at once; despawn-seconds is read
                // for each new chest.
                plugin.reloadConfig();
                // Messages is given the config only after reloadConfig has run, so the texts it
                // reads are the edited ones.
                Messages.init(plugin.getConfig());
                manager.reload();
                Messages.send(sender, "reloaded");
            }
            case "removeall" -> {
                manager.removeAll();
                Messages.send(sender, "removed-all");
            }
            default -> Messages.send(sender, "usage", "label", label);
        }
        // Always true: the usage is sent here, so the server need not send its own.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> matches = new ArrayList<>();
        // Beyond the first word, or for a sender without the permission, the empty list is
        // returned, so the subcommands are not shown to them.
        if (args.length != 1 || !sender.hasPermission(PERMISSION)) return matches;
        String typed = args[0].toLowerCase(Locale.ROOT);
        for (String sub : SUBCOMMANDS) {
            // Prefix match on the lowercased input: "re" keeps reload and removeall, while "REL"
            // becomes "rel" and keeps only reload.
            if (sub.startsWith(typed)) matches.add(sub);
        }
        return matches;
    }
}
