// Stand-in for the Minecraft 1.13.2 server class: its package name carries the server version that plug-ins read.
package org.bukkit.craftbukkit.v1_13_R2;

import java.io.File;

import standin.StandInServer;

public class CraftServer extends StandInServer {
    public CraftServer(File folder) {
        super(folder, "1.13.2");
    }
}
