package com.elvatro.pcmtowave;

public final class R {
    private R() {
    }
}
