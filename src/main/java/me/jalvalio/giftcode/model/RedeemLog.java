/*
 * One redemption record: which code, which player and address, and when.
 */
package me.jalvalio.giftcode.model;

import java.time.ZonedDateTime;
import java.util.UUID;

public record RedeemLog(String code, UUID playerUuid, String playerName, String ip, ZonedDateTime time) {
}
