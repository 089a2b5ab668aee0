// Stand-in for the server class of recent Minecraft servers (1.20.5 and later): its package name carries no version.
package org.bukkit.craftbukkit;

import java.io.File;

import standin.StandInServer;

public class CraftServer extends StandInServer {
    public CraftServer(File folder) {
        super(folder, "1.21.4");
    }
}
