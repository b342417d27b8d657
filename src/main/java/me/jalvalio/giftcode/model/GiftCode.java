/*
 * Holds one gift code's settings and usage as a mutable bean: rewards, console commands,
 * permission rules, start and expiry times, and redemption counters. The collection getters hand
 * out the live lists and sets, so callers add and remove entries on them directly; no setter
 * exists for those. Only the code string is fixed when the object is made. PermissionMode's next()
 * steps through the modes in declaration order.
 */
package me.jalvalio.giftcode.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public final class GiftCode {
    /**
     * Fixed for the object's life; no setter changes it.
     */
    private final String code;
    private final List<ItemStack> rewardItems = new ArrayList<>();
    private final List<String> consoleCommands = new ArrayList<>();
    /**
     * Insertion-ordered sets: a player or address added twice is kept once, and iteration follows
     * the order of first addition.
     */
    private final Set<UUID> redeemedPlayers = new LinkedHashSet<>();
    private final Set<String> redeemedIps = new LinkedHashSet<>();
    private final List<String> requiredPermissions = new ArrayList<>();
    /**
     * Null until set, as are expiresAt, createdBy and createdAt.
     */
    private ZonedDateTime startsAt;
    private ZonedDateTime expiresAt;
    /**
     * Both counters start at 0 until a setter changes them.
     */
    private int maxRedemptions;
    private int usedCount;
    private boolean perPlayerOnce;
    /**
     * Starts false with a cap of 0, until set.
     */
    private boolean ipLimitEnabled;
    private int maxUniqueIps;
    /**
     * A code that never gets a mode checks only its first required permission.
     */
    private PermissionMode permissionMode = PermissionMode.SINGLE;
    private String createdBy;
    private ZonedDateTime createdAt;

    public GiftCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The live list, not a copy; changes made through it are changes to this code.
     */
    public List<ItemStack> getRewardItems() {
        return rewardItems;
    }

    public List<String> getConsoleCommands() {
        return consoleCommands;
    }

    public Set<UUID> getRedeemedPlayers() {
        return redeemedPlayers;
    }

    public Set<String> getRedeemedIps() {
        return redeemedIps;
    }

    public List<String> getRequiredPermissions() {
        return requiredPermissions;
    }

    public ZonedDateTime getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(ZonedDateTime startsAt) {
        this.startsAt = startsAt;
    }

    public ZonedDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(ZonedDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public int getMaxRedemptions() {
        return maxRedemptions;
    }

    public void setMaxRedemptions(int maxRedemptions) {
        this.maxRedemptions = maxRedemptions;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public boolean isPerPlayerOnce() {
        return perPlayerOnce;
    }

    public void setPerPlayerOnce(boolean perPlayerOnce) {
        this.perPlayerOnce = perPlayerOnce;
    }

    public boolean isIpLimitEnabled() {
        return ipLimitEnabled;
    }

    public void setIpLimitEnabled(boolean ipLimitEnabled) {
        this.ipLimitEnabled = ipLimitEnabled;
    }

    public int getMaxUniqueIps() {
        return maxUniqueIps;
    }

    public void setMaxUniqueIps(int maxUniqueIps) {
        this.maxUniqueIps = maxUniqueIps;
    }

    public PermissionMode getPermissionMode() {
        return permissionMode;
    }

    public void setPermissionMode(PermissionMode permissionMode) {
        this.permissionMode = permissionMode;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * How the required permissions are checked: SINGLE the first only, ALL every one, ANY at least
     * one.
     */
    public enum PermissionMode {
        SINGLE, ALL, ANY;

        /**
         * The mode after this one, back to SINGLE after ANY.
         */
        public PermissionMode next() {
            // ALL has ordinal 1, so (1 + 1) % 3 = 2 gives ANY; for ANY, 3 % 3 = 0 gives SINGLE.
            return values()[(ordinal() + 1) % values().length];
        }
    }
}
