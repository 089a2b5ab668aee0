// Stand-in for the Minecraft 1.20.4 server class: its package name carries the server version that plug-ins read.
package org.bukkit.craftbukkit.v1_20_R3;

import java.io.File;

import standin.StandInServer;

public class CraftServer extends StandInServer {
    public CraftServer(File folder) {
        super(folder, "1.20.4");
    }
}
