// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.command;

public abstract class Command {
}
