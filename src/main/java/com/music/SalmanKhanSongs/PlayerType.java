package com.music.SalmanKhanSongs;

/** The player kind a screen asks for; its ordinal is the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
