package com.example.open_wake_word;

public final class R {
    private R() {
    }
}
