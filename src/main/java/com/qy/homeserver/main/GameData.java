/*
 * Holds one cached game payload string and the millisecond time it was stored.
 */
package com.qy.homeserver.main;

import lombok.Data;

@Data
public class GameData {

    String gameData;
    long time;

}
