// Stand-in for org.bukkit.util.Consumer of the Bukkit API.
package org.bukkit.util;

public interface Consumer<T> {
    void accept(T t);
}
