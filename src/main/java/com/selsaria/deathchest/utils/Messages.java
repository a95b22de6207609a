/*
 * Looks up chat text under the messages section of a shared configuration, replaces placeholders,
 * translates & colour codes, and can send the result to a command sender. init must be called
 * first; before that, or for an absent key, get returns a "Missing message" text.
 */
package com.selsaria.deathchest.utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public final class Messages {
    private static FileConfiguration config;

    private Messages() {
    }

    public static void init(FileConfiguration configuration) {
        config = configuration;
    }

    public static String get(String key, String... placeholders) {
        String message = config == null ? null : config.getString("messages." + key);
        if (message == null) {
            message = "Missing message: " + key;
        }

        // placeholders come as alternating name/value pairs, replacing %name% with value
        if (placeholders != null) {
            // The i + 1 bound skips a trailing unpaired name, so ("a","1","b") replaces only %a%.
            for (int i = 0; i + 1 < placeholders.length; i += 2) {
                String name = placeholders[i];
                String value = placeholders[i + 1];
                if (name == null) {
                    continue;
                }
                message = message.replace("%" + name + "%", value == null ? "" : value);
            }
        }

        // Colours are translated after substitution, so &-codes inside placeholder values are
        // coloured too.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public static void send(CommandSender sender, String key, String... placeholders) {
        if (sender == null) {
            return;
        }
        sender.sendMessage(get(key, placeholders));
    }
}
