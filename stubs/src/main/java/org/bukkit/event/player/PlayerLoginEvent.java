// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    /**
     * Paper's Result also has KICK_FULL, KICK_WHITELIST and KICK_OTHER.
     */
    public enum Result { ALLOWED, KICK_BANNED }

    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        super(player);
    }

    public Result getResult() { return result; }
    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
