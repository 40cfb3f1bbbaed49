package com.ixlerel.dev2092.app92505;

// How the audio screens play their tracks: through the audio service, from the source as it comes.
public enum PlayerType {
    STREAM
}
